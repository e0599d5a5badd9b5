/*
 * Ties the sound input to frame handling: startCollecting replaces the Demodulator, which reports
 * tuning and frames back to this object as its Control and listener, and both are passed on to the
 * FrameHandler. stopCollecting halts sampling and writes the submitters' queues to disk.
 */
package rascal;

import bridefen.AX25Frame;
import bridefen.Control;
import bridefen.Demodulator;
import bridefen.FrameEvent;
import bridefen.FrameEventListener;

import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Starts the program and runs the Demodulator: its tuning goes to the window and its frames to
 * the FrameHandler.
 */
public class Rascal implements Control, FrameEventListener {
	// Null until FrameHandler's constructor returns, while GUI already starts collecting.
	private volatile FrameHandler framehandler;
	/**
	 * Only one Demodulator runs at a time; startCollecting stops the previous one first.
	 */
	private Demodulator demodulator;

	public static void main(String[] args) {
		new Rascal(new SettingsControl());
	}

	public Rascal(SettingsControl settings) {
		framehandler = new FrameHandler(settings, this);
	}

	/** Stops a running Demodulator and starts a new one on this line, unless it cannot be opened. */
	public void startCollecting(TargetDataLine line) throws LineUnavailableException {
		if (demodulator != null) {
			demodulator.stopDemodulator();
		}
		// If the constructor throws, the field still holds the old, already stopped Demodulator.
		demodulator = new Demodulator(this, line);
		// The listener is added before start so the first frames are not missed.
		demodulator.addFrameEventListener(this);
		demodulator.start();
	}

	/** Stops sampling and writes both repositories to disk. */
	public void stopCollecting() {
		if (demodulator != null) {
			demodulator.stopDemodulator();
		}
		framehandler.forceRepositoryWrite();
	}

	public void tuningCallBack(int freq, int level, boolean locked) {
		// Tuning reports that come before the handler exists are dropped.
		if (framehandler != null) {
			framehandler.updateTuningGUI(freq, level, locked);
		}
	}

	public void frameEventOccurred(FrameEvent evt) {
		AX25Frame frame = ((Demodulator) evt.getSource()).getFrame();
		if (framehandler == null) {
			return;
		}
		try {
			framehandler.handle(frame);
		} catch (IOException e) {
			// A frame too short for its layout ends here as a status message instead of reaching
			// the Demodulator's thread.
			GUI.setStatusMessage("Frame not decoded: " + e);
		}
	}
}
