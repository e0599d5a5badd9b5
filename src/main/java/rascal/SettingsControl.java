/*
 * Builds the Repositories and Protocol groups with defaults, then overlays values from a
 * properties file whose keys join group and setting names with a dot. TelemetrySubmitter reads the
 * repository URLs and Telemetry the frame type ids through getGroups; save writes the current
 * values back.
 */
package rascal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * All settings by group. They start at their defaults, and the values saved in the settings file
 * in the working directory replace them.
 */
public class SettingsControl {
	/**
	 * A relative name, so the file sits in the working directory of the process.
	 */
	private static final String SETTINGSFILE = "rascal.settings";

	private Hashtable<String, SettingsGroup> groups = new Hashtable<String, SettingsGroup>();

	public SettingsControl() {
		SettingsGroup repositories = new SettingsGroup();
		repositories.set("primary", new Setting("http://localhost:8081/", true, true, "Primary repository URL"));
		repositories.set("secondary", new Setting("http://localhost:8082/", true, true, "Secondary repository URL"));
		groups.put("Repositories", repositories);

		// the frame type ids by which Telemetry tells the kinds of frames apart
		SettingsGroup protocol = new SettingsGroup();
		protocol.set("housekeeping", new Setting(1, true, false, "Housekeeping frame id"));
		protocol.set("payload", new Setting(2, true, false, "Payload frame id"));
		groups.put("Protocol", protocol);

		// Loading last means only keys already given a default are read; other keys in the file
		// are ignored.
		load();
	}

	public Hashtable<String, SettingsGroup> getGroups() {
		return groups;
	}

	/** Reads the saved values, each as the type of its default; a missing file keeps the defaults. */
	private void load() {
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(SETTINGSFILE)) {
			saved.load(in);
		} catch (IOException e) {
			// Any read failure returns before a single value is applied, so a half-read file
			// leaves all defaults in place.
			return;
		}
		for (Map.Entry<String, SettingsGroup> group : groups.entrySet()) {
			for (Map.Entry<String, Setting> entry : group.getValue().getSettings().entrySet()) {
				// For example "Protocol.payload" with text "5" replaces the payload id 2 by 5.
				String text = saved.getProperty(group.getKey() + "." + entry.getKey());
				if (text == null) {
					continue;
				}
				Setting setting = entry.getValue();
				// String defaults take the text as it stands; Boolean.valueOf gives true only for
				// "true" in any case.
				Object value = text;
				if (setting.getValue() instanceof Boolean) {
					value = Boolean.valueOf(text);
				} else if (setting.getValue() instanceof Integer) {
					value = Integer.valueOf(text);
				}
				// setValue replaces the value without changing the map's structure, so it is
				// allowed during this iteration and keeps the dialog order.
				entry.setValue(new Setting(value, setting.isUserModifiable(), setting.requiresRestart(), setting.getDescription()));
			}
		}
	}

	/** Writes every value to the settings file, as "group.setting=value". */
	public void save() {
		Properties values = new Properties();
		for (Map.Entry<String, SettingsGroup> group : groups.entrySet()) {
			for (Map.Entry<String, Setting> entry : group.getValue().getSettings().entrySet()) {
				// Values are written by toString, the form that load parses back.
				values.setProperty(group.getKey() + "." + entry.getKey(), entry.getValue().getValue().toString());
			}
		}
		try (OutputStream out = new FileOutputStream(SETTINGSFILE)) {
			values.store(out, "Ground-station settings");
		} catch (IOException e) {
			GUI.setStatusMessage("Settings not saved: " + e.getMessage());
		}
	}
}
