/*
 * Stand-in for a sound card's capture line (see StubSoundCard). When opened it reads the frames
 * file named by the system property stub.frames: one frame a line, the hex bytes of destination,
 * source, control, PID and info; blank lines and lines starting with # are skipped. It plays them
 * as a receiver would hear them: AX.25 FCS added, bit-stuffed, NRZI-coded and BPSK-modulated on a
 * 1600 Hz carrier at 1200 bit/s, with flags before, between and after the frames, in 16-bit
 * big-endian mono at 38400 samples/s, paced at that rate. A little noise is always on the line,
 * and after the last frame only the noise goes on.
 */
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class StubCaptureLine implements TargetDataLine {
	private static final double RATE = 38400;
	private static final int SAMPLESPERBIT = 32;
	private static final double CARRIER = 1600;
	private static final double AMPLITUDE = 8000;
	private static final double NOISE = 30;
	private static final int LEADINGFLAGS = 150;
	private static final int FLAGSBETWEEN = 100;

	private volatile boolean open;
	private boolean running;
	private boolean[] inverted = new boolean[0]; // carrier phase of each bit, after NRZI
	private long position; // samples delivered since open
	private long opentime;
	private final Random noise = new Random();

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (!format.matches(StubSoundCard.FORMAT)) {
			throw new LineUnavailableException("only " + StubSoundCard.FORMAT);
		}
		inverted = nrzi(bits(readFrames()));
		position = 0;
		opentime = System.nanoTime();
		open = true;
	}

	private static List<int[]> readFrames() {
		List<int[]> frames = new ArrayList<>();
		String file = System.getProperty("stub.frames");
		if (file == null) {
			return frames;
		}
		try {
			for (String line : Files.readAllLines(Paths.get(file))) {
				String hex = line.replaceAll("\\s", "");
				if (hex.isEmpty() || hex.startsWith("#")) {
					continue;
				}
				int[] frame = new int[hex.length() / 2];
				for (int i = 0; i < frame.length; i++) {
					frame[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				frames.add(frame);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("frames file " + file, e);
		}
		return frames;
	}

	/** The bits on air, in order: flags, and each frame with its FCS, bit-stuffed. */
	private static List<Boolean> bits(List<int[]> frames) {
		List<Boolean> bits = new ArrayList<>();
		addFlags(bits, LEADINGFLAGS);
		for (int[] frame : frames) {
			int fcs = fcs(frame);
			int ones = 0;
			for (int i = 0; i < frame.length + 2; i++) {
				int b = i < frame.length ? frame[i] : i == frame.length ? fcs & 0xFF : fcs >> 8;
				for (int k = 0; k < 8; k++) { // least significant bit first
					boolean bit = ((b >> k) & 1) == 1;
					bits.add(bit);
					ones = bit ? ones + 1 : 0;
					if (ones == 5) {
						bits.add(false);
						ones = 0;
					}
				}
			}
			addFlags(bits, FLAGSBETWEEN);
		}
		return bits;
	}

	private static void addFlags(List<Boolean> bits, int count) {
		for (int f = 0; f < count; f++) {
			for (int k = 0; k < 8; k++) {
				bits.add(((0x7E >> k) & 1) == 1);
			}
		}
	}

	/** CRC-16-CCITT, reflected, starting at 0xFFFF and inverted at the end. */
	private static int fcs(int[] frame) {
		int crc = 0xFFFF;
		for (int b : frame) {
			crc ^= b;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) == 1 ? (crc >> 1) ^ 0x8408 : crc >> 1;
			}
		}
		return crc ^ 0xFFFF;
	}

	/** A 0 bit flips the carrier phase, a 1 bit keeps it. */
	private static boolean[] nrzi(List<Boolean> bits) {
		boolean[] phase = new boolean[bits.size()];
		boolean state = false;
		for (int i = 0; i < phase.length; i++) {
			state ^= !bits.get(i);
			phase[i] = state;
		}
		return phase;
	}

	/** Blocks until the samples are due at the line's rate, then fills whole 2-byte samples. */
	public int read(byte[] b, int off, int len) {
		if (!open) {
			return -1;
		}
		// An odd len leaves its last byte unfilled, while a Java Sound TargetDataLine rejects a
		// length that is not a whole number of frames with IllegalArgumentException.
		int samples = len / 2;
		long due = opentime + (long) ((position + samples) * 1e9 / RATE);
		long wait = due - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				return 0;
			}
		}
		for (int s = 0; s < samples; s++, position++) {
			int bit = (int) (position / SAMPLESPERBIT);
			double value = noise.nextGaussian() * NOISE;
			if (bit < inverted.length) {
				double carrier = AMPLITUDE * Math.sin(2 * Math.PI * CARRIER * position / RATE);
				value += inverted[bit] ? -carrier : carrier;
			}
			int sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
			b[off + 2 * s] = (byte) (sample >> 8);
			b[off + 2 * s + 1] = (byte) sample;
		}
		return samples * 2;
	}

	public void open(AudioFormat format) throws LineUnavailableException { open(format, getBufferSize()); }
	public void open() throws LineUnavailableException { open(StubSoundCard.FORMAT); }
	public void close() { open = false; running = false; }
	public boolean isOpen() { return open; }
	public void start() { running = true; }
	public void stop() { running = false; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public void drain() { }
	public void flush() { }
	/**
	 * Always 0 here, whereas a real TargetDataLine reports how many captured bytes can be read
	 * without blocking.
	 */
	public int available() { return 0; }
	public AudioFormat getFormat() { return StubSoundCard.FORMAT; }
	/**
	 * Fixed at 7680 whatever buffer size was passed to open, unlike a Java Sound line, which opens
	 * with the requested size where it can.
	 */
	public int getBufferSize() { return 7680; }
	public int getFramePosition() { return (int) position; }
	public long getLongFramePosition() { return position; }
	public long getMicrosecondPosition() { return (long) (position * 1e6 / RATE); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public Line.Info getLineInfo() { return StubSoundCard.LINE; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
	/**
	 * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are ever sent, unlike a Java
	 * Sound line.
	 */
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
