/*
 * Stand-in for a sound card, for machines without one: a Java Sound mixer, registered through
 * META-INF/services by its Provider, whose capture lines play AX.25 frames from a text file as a
 * BPSK signal (see StubCaptureLine).
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubSoundCard implements Mixer {
	static final AudioFormat FORMAT = new AudioFormat(38400, 16, 1, true, true);
	private static final Mixer.Info INFO = new Mixer.Info("Stub sound card", "stubs",
			"Plays the AX.25 frames of the file named by -Dstub.frames", "1") { };
	static final Line.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);

	/** Found through META-INF/services; it offers the one stub mixer. */
	public static class Provider extends MixerProvider {
		private final Mixer mixer = new StubSoundCard();

		public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

		public Mixer getMixer(Mixer.Info info) {
			if (INFO.equals(info)) return mixer;
			throw new IllegalArgumentException("not this mixer: " + info);
		}
	}

	public Mixer.Info getMixerInfo() { return INFO; }

	/** Each line plays the frames file from its start when it is opened. */
	public Line getLine(Line.Info info) {
		if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
		return new StubCaptureLine();
	}

	public boolean isLineSupported(Line.Info info) { return LINE.matches(info); }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[] { LINE }; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
	public Line[] getSourceLines() { return new Line[0]; }
	/**
	 * Always empty, though getLine hands out lines; a Java Sound mixer lists its open target lines
	 * here.
	 */
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
	public void unsynchronize(Line[] lines) { }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	public void open() { }
	public void close() { }
	/**
	 * Always true, and open and close do nothing, unlike a Java Sound mixer, which stays closed
	 * until opened.
	 */
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
