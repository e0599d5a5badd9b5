/*
 * Checks the window through a real Rascal whose FrameHandler and GUI are reached by reflection,
 * feeding frames straight to handle instead of through sound. All tests share one window built
 * once, so counters add up across tests, and the static count of shown frames tells what the
 * received-packets label must say. Frames use the TLM destination and DLFIC3 source.
 */
package rascal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rascal.RascalTest.DLFIC3;
import static rascal.RascalTest.TLM;
import static rascal.RascalTest.field;

import bridefen.AX25Frame;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GUITest {
	static Rascal rascal;
	static FrameHandler handler;
	static GUI gui;
	static int shown = 0; // frames shown so far by this window

	@BeforeAll
	static void start() throws Exception {
		rascal = new Rascal(RascalTest.settings("http://localhost:1/", "http://localhost:1/"));
		handler = (FrameHandler) field(rascal, "framehandler");
		gui = (GUI) field(handler, "gui");
	}

	/**
	 * shown grows only when handle returns, so a frame it rejects by throwing is not counted.
	 */
	static void show(int[] data) throws IOException {
		handler.handle(new AX25Frame(TLM, DLFIC3, data));
		shown++;
	}

	static String text(String label) throws ReflectiveOperationException {
		return ((JLabel) field(gui, label)).getText();
	}

	@Test
	void housekeepingFrameShowsConvertedValuesInTheirColours() throws Exception {
		show(RascalTest.housekeeping());
		assertEquals(String.valueOf(shown), text("status_packetsrx"));
		// seq 42 from bytes 1 and 2 of housekeeping().
		assertEquals("42", text("system_packetcount"));
		// Operational mode 3 is expected as this text, leading space included.
		assertEquals(" science", text("system_opmode"));

		WarningLabel temperature = (WarningLabel) field(gui, "obc_temp");
		// Raw 100, 150 and 4 at offsets 17, 19 and 21 come out as 13.5, 7.35 and 1.58.
		assertEquals("13.5", temperature.getText());
		// No background of its own means the value is inside its warning levels.
		assertFalse(temperature.isBackgroundSet());
		WarningLabel bus = (WarningLabel) field(gui, "obc_sysbus");
		assertEquals("7.35", bus.getText());
		assertEquals(Color.RED, bus.getBackground());
		WarningLabel current = (WarningLabel) field(gui, "obc_current");
		assertEquals("1.58", current.getText());
		assertEquals(Color.ORANGE, current.getBackground());
	}

	@Test
	void payloadFrameFillsTheFourChartsThatTheMenuShows() throws Exception {
		// 173 = 5 header bytes + 4 words of 2 bytes + 4 curves of 20 points × 2 bytes.
		int[] data = new int[173];
		data[0] = 2;
		// Bytes 5 to 12 are the four temperature words, each 100 and 100, raw 25700.
		Arrays.fill(data, 5, 13, 100);
		show(data);

		ChartPanel[] curves = (ChartPanel[]) field(gui, "curves");
		for (ChartPanel curve : curves) {
			XYPlot plot = (XYPlot) curve.getChart().getPlot();
			// 21 items for a 20-point curve.
			assertEquals(21, plot.getDataset().getItemCount(0));
			assertEquals(1, plot.getAnnotations().size());
		}
		// Menu 1 item 2 opens the IV Curves frame, which holds the four charts.
		gui.getJMenuBar().getMenu(1).getItem(2).doClick();
		JFrame frame = (JFrame) curves[0].getTopLevelAncestor();
		assertEquals("IV Curves", frame.getTitle());
		assertTrue(frame.isShowing());
	}

	@Test
	void frameOfAnotherTypeUpdatesOnlyTheCounters() throws Exception {
		// Type 9 matches neither default id, so only the header is decoded: seq 77, boot attempts
		// 3.
		show(new int[] {9, 0, 77, 0, 3});
		assertEquals(String.valueOf(shown), text("status_packetsrx"));
		assertEquals("77", text("system_packetcount"));
	}

	@Test
	void frameCutShortIsNotShown() throws Exception {
		show(RascalTest.housekeeping());
		// 93 bytes is one short of what the housekeeping layout reads, so decoding hits the end of
		// the stream.
		int[] cut = Arrays.copyOf(RascalTest.housekeeping(), 93);
		assertThrows(IOException.class, () -> handler.handle(new AX25Frame(TLM, DLFIC3, cut)));
		// The counter is unchanged, so the label updates only after a frame decodes.
		assertEquals(String.valueOf(shown), text("status_packetsrx"));
	}

	@Test
	void terminalIsCopiedToTheClipboard() throws Exception {
		show(RascalTest.housekeeping());
		// Menu 1 item 1 copies the terminal text to the system clipboard.
		gui.getJMenuBar().getMenu(1).getItem(1).doClick();
		String terminal = ((JTextArea) field(gui, "terminal_area")).getText();
		assertTrue(terminal.contains("from: DLFIC3"));
		assertEquals(terminal, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void choosingASoundCardRestartsSampling() throws Exception {
		// Selecting a sound card asks for a new Demodulator; the old thread must end within 5
		// seconds and a new one must run.
		Thread before = (Thread) field(rascal, "demodulator");
		((JComboBox<?>) field(gui, "soundcardselect")).setSelectedIndex(0);
		before.join(5000);
		assertFalse(before.isAlive());
		assertTrue(((Thread) field(rascal, "demodulator")).isAlive());
	}

	@Test
	void aboutDialogOpens() throws Exception {
		// the dialog is modal, so the menu action returns only when it is closed
		Thread about = new Thread(() -> gui.getJMenuBar().getMenu(0).getItem(0).doClick());
		about.start();
		JDialog dialog = SettingsEditorTest.showingDialog();
		assertTrue(dialog.getTitle().startsWith("About"));
		dialog.dispose();
		about.join(10000);
		assertFalse(about.isAlive());
	}

	@Test
	void warningLabelColoursOutsideItsLevelsOnly() {
		WarningLabel label = new WarningLabel();
		label.setWarningLevels(-5, 30);
		label.setErrorLevels(-30, 60);
		// 30 equals the warning high, which counts as inside.
		label.setText(30);
		assertFalse(label.isBackgroundSet());
		label.setText(-5);
		assertFalse(label.isBackgroundSet());
		label.setText(30.01);
		assertEquals(Color.ORANGE, label.getBackground());
		// -30 is on the error low but under the warning low, so orange.
		label.setText(-30);
		assertEquals(Color.ORANGE, label.getBackground());
		label.setText(60.01);
		assertEquals(Color.RED, label.getBackground());
		label.setText(-30.01);
		assertEquals(Color.RED, label.getBackground());
		label.setText(0);
		assertFalse(label.isBackgroundSet());
	}
}
