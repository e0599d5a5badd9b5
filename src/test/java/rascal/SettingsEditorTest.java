/*
 * Opens the settings dialog on its own thread, since the modal constructor blocks, and works it
 * from here: the URL field and buttons are found by their text, and the button is clicked on the
 * event thread. Accept must change the value both in memory and in the settings file read by a new
 * SettingsControl, and Close must change neither.
 */
package rascal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsEditorTest {
	/**
	 * Equal to the primary default in SettingsControl, since find locates the URL field by this
	 * text.
	 */
	static final String DEFAULT = "http://localhost:8081/";
	static final String CHANGED = "http://localhost:9091/";

	@BeforeEach
	void noSavedSettings() throws Exception {
		// Each test starts from the defaults, and a value accepted in one test cannot leak into
		// the next.
		Files.deleteIfExists(Paths.get("rascal.settings"));
	}

	/** Opens the dialog, types the URL over the primary one and presses the button. */
	static void edit(SettingsControl settings, String url, String button) throws Exception {
		// the dialog is modal, so its constructor returns only when it is closed
		Thread editor = new Thread(() -> new SettingsEditor(settings, null));
		editor.start();
		JDialog dialog = showingDialog();
		((JTextField) find(dialog, DEFAULT)).setText(url);
		AbstractButton pressed = (AbstractButton) find(dialog, button);
		// invokeAndWait clicks on the event thread and returns after the action has run.
		SwingUtilities.invokeAndWait(pressed::doClick);
		editor.join(10000);
		// The editor thread must end, showing that the button closed the dialog.
		assertFalse(editor.isAlive());
	}

	/** Waits up to 10 seconds for a dialog to show. */
	static JDialog showingDialog() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Any showing JDialog is returned, so only one dialog may be open at a time.
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					return (JDialog) window;
				}
			}
		}
		return null;
	}

	static Component find(Container container, String text) {
		// Depth first; && binds tighter than ||, so a component matches when it is a text field or
		// a button with exactly this text.
		for (Component component : container.getComponents()) {
			if (component instanceof JTextField && ((JTextField) component).getText().equals(text)
					|| component instanceof AbstractButton && ((AbstractButton) component).getText().equals(text)) {
				return component;
			}
			if (component instanceof Container) {
				Component found = find((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String primary(SettingsControl settings) {
		return (String) settings.getGroups().get("Repositories").getSettings().get("primary").getValue();
	}

	@Test
	void acceptSavesTheChangedUrlForTheNextStart() throws Exception {
		SettingsControl settings = new SettingsControl();
		edit(settings, CHANGED, "Accept");
		assertEquals(CHANGED, primary(settings));
		// A new SettingsControl reads the file again, so this shows the value was saved.
		assertEquals(CHANGED, primary(new SettingsControl()));

		Field messages = GUI.class.getDeclaredField("status_msgarea");
		messages.setAccessible(true);
		// status_msgarea is static in GUI, so the message is found without a window object.
		assertTrue(((JTextArea) messages.get(null)).getText().contains("Restart to apply"));
	}

	@Test
	void closeKeepsTheOldUrl() throws Exception {
		SettingsControl settings = new SettingsControl();
		edit(settings, CHANGED, "Close");
		assertEquals(DEFAULT, primary(settings));
		assertEquals(DEFAULT, primary(new SettingsControl()));
	}
}
