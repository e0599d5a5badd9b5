/*
 * Runs the whole program on the stub sound card and checks what reaches the terminal, the tuning
 * label and both repository files. The helpers are shared with GUITest: address arrays, a
 * housekeeping frame builder, settings with chosen repository URLs, a reflective field reader, a
 * polling wait and a frames-file line builder.
 */
package rascal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bridefen.AX25Frame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class RascalTest {
	static final int[] TLM = {168, 152, 154, 64, 64, 64, 96};
	static final int[] DLFIC3 = {136, 152, 140, 146, 134, 102, 97};
	static final int[] NOCALL = {156, 158, 134, 130, 152, 152, 97};

	/**
	 * Housekeeping info bytes, seq 42, operational mode 3; at offsets 17, 19 and 21 the raw OBC
	 * temperature 100, system bus voltage 150 and OBC current 4.
	 */
	static int[] housekeeping() {
		// 94 bytes: the 5-byte header plus the 89 the housekeeping layout reads; each value sits
		// in the low byte of its big-endian word, so bytes 17 and 18 being 0 and 100 give 100.
		int[] data = new int[94];
		data[0] = 1;
		data[2] = 42;
		data[7] = 3;
		data[18] = 100;
		data[20] = 150;
		data[22] = 4;
		return data;
	}

	static SettingsControl settings(String primary, String secondary) {
		// The saved settings file is loaded first; the URL changes stay in memory and are never
		// saved.
		SettingsControl settings = new SettingsControl();
		SettingsGroup repositories = settings.getGroups().get("Repositories");
		repositories.set("primary", new Setting(primary, true, true, "Primary repository URL"));
		repositories.set("secondary", new Setting(secondary, true, true, "Secondary repository URL"));
		return settings;
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Waits up to the given seconds for the condition, then asserts it. */
	static void await(int seconds, Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms, up to seconds × 10 times, then checks once more so a late success
		// still passes.
		for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static String line(int[] source, int[] data) {
		return AX25Frame.toHex(TLM) + AX25Frame.toHex(source) + "03F0" + AX25Frame.toHex(data);
	}

	@Test
	void onlyTheSatellitesFrameReachesTheTerminalAndStopWritesTheRepositories() throws Exception {
		Path frames = Files.createTempFile("frames", ".txt");
		Files.write(frames, List.of(line(NOCALL, housekeeping()), line(DLFIC3, housekeeping())));
		// Each submitter loads its file at start, so old lines are removed before the Rascal is
		// built.
		Files.deleteIfExists(Paths.get("primary.repository"));
		Files.deleteIfExists(Paths.get("secondary.repository"));
		System.setProperty("stub.frames", frames.toString());
		// nothing listens on port 1, so the frames wait
		Rascal rascal = new Rascal(settings("http://localhost:1/", "http://localhost:1/"));
		System.clearProperty("stub.frames");

		Object handler = field(rascal, "framehandler");
		Object gui = field(handler, "gui");
		JTextArea terminal = (JTextArea) field(gui, "terminal_area");
		await(30, () -> !terminal.getText().isEmpty());
		// The terminal must hold exactly one line, so the first frame, from NOCALL, is not shown.
		assertEquals("from: DLFIC3 to: TLM    " + AX25Frame.toHex(housekeeping()) + "\n", terminal.getText());
		int tuned = Integer.parseInt(((JLabel) field(gui, "tuning_freqlabel")).getText());
		// The tuned frequency must lie within 20 Hz of 1600.
		assertTrue(Math.abs(tuned - 1600) < 20, tuned + " Hz");

		// the window shows the frame before FrameHandler hands it to the submitters
		TelemetrySubmitter last = (TelemetrySubmitter) field(handler, "telemetrysubmitter_backup");
		await(5, () -> last.getRepositorySize() == 1);
		rascal.stopCollecting();
		// The repository line holds the address and information bytes with no control and PID
		// bytes between them.
		String sent = AX25Frame.toHex(TLM) + AX25Frame.toHex(DLFIC3) + AX25Frame.toHex(housekeeping());
		assertTrue(Files.readString(Paths.get("primary.repository")).contains(sent));
		assertTrue(Files.readString(Paths.get("secondary.repository")).contains(sent));
	}
}
