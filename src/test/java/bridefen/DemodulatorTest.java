/*
 * Runs the Demodulator against a mixer named "Stub sound card" that plays the frames listed in the
 * file named by the stub.frames system property. A reflection proxy wraps its line so the first
 * reads can return zeros, and another proxy refuses open to check that the Demodulator constructor
 * passes the error on. Each frame must come back with the same addresses and information bytes,
 * and the tuning callback is watched for a locked report.
 */
package bridefen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;

class DemodulatorTest {
	static final int[] DEST = {168, 152, 154, 64, 64, 64, 96};
	static final int[] SOURCE = {136, 152, 140, 146, 134, 102, 97};

	@Test
	void framesPlayedOnTheStubSoundCardComeBackUnchanged() throws Exception {
		// The result is not checked here; the frame assertions inside receive do the work.
		receive(0);
	}

	@Test
	void digitalSilenceStopsNeitherDemodulationNorSync() throws Exception {
		assertTrue(receive(20), "no sync reported after the silence");
	}

	@Test
	void aSoundCardThatCannotBeOpenedIsReported() {
		TargetDataLine busy = (TargetDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {TargetDataLine.class}, (proxy, method, args) -> {
					if (method.getName().equals("open")) {
						throw new LineUnavailableException("in use");
					}
					// Every other call answers 0; only open has to fail for this test.
					return 0;
				});
		assertThrows(LineUnavailableException.class, () -> new Demodulator((freq, level, locked) -> { }, busy));
	}

	/**
	 * Plays two frames on the stub sound card, whose first reads give digital silence, and checks
	 * that they come back; tells whether sync was reported.
	 */
	private boolean receive(int silentreads) throws Exception {
		// the second frame's ones are bit-stuffed on air
		int[][] data = {{1, 0, 42, 0, 7, 'P', 'I', 'N', 'G'}, {255, 255, 126, 126, 0, 255, 31, 248}};
		Path file = Files.createTempFile("frames", ".txt");
		// The first line starts with '#' and must not come back as a frame, since the first frame
		// received is compared with data[0].
		Files.write(file, List.of("# two frames", line(data[0]), line(data[1])));
		System.setProperty("stub.frames", file.toString());

		Mixer.Info stub = null;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			if (info.getName().equals("Stub sound card")) {
				stub = info;
			}
		}
		assertNotNull(stub, "stub sound card not registered");
		// 38400 Hz, 16-bit, mono, signed, big-endian.
		TargetDataLine stubline = AudioSystem.getTargetDataLine(new AudioFormat(38400, 16, 1, true, true), stub);
		int[] reads = {0};
		TargetDataLine line = (TargetDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {TargetDataLine.class}, (proxy, method, args) -> {
					// args are the read call's buffer, offset and length; the whole buffer is
					// zeroed and the full length reported as read, while reads[0] counts every
					// read.
					if (method.getName().equals("read") && reads[0]++ < silentreads) {
						Arrays.fill((byte[]) args[0], (byte) 0);
						return args[2];
					}
					return method.invoke(stubline, args);
				});

		BlockingQueue<AX25Frame> received = new LinkedBlockingQueue<>();
		AtomicBoolean synced = new AtomicBoolean();
		// compareAndSet(false, locked) latches the first true, so reports false, true, false leave
		// synced true.
		Demodulator demodulator = new Demodulator((freq, level, locked) -> synced.compareAndSet(false, locked), line);
		demodulator.addFrameEventListener(evt -> received.add(demodulator.getFrame()));
		demodulator.start();
		try {
			for (int[] sent : data) {
				// Each frame gets 30 seconds; null means none arrived.
				AX25Frame frame = received.poll(30, TimeUnit.SECONDS);
				assertNotNull(frame, "no frame demodulated");
				assertArrayEquals(DEST, frame.getDestination());
				assertArrayEquals(SOURCE, frame.getSource());
				assertArrayEquals(sent, frame.getData());
			}
		} finally {
			// Stopping in finally ends sampling even when an assertion fails.
			demodulator.stopDemodulator();
		}
		return synced.get();
	}

	/** A frames file line: addresses, control 0x03, PID 0xF0, then the data. */
	private static String line(int[] data) {
		return AX25Frame.toHex(DEST) + AX25Frame.toHex(SOURCE) + "03F0" + AX25Frame.toHex(data);
	}
}
