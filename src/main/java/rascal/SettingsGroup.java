/*
 * set on an existing name replaces the Setting but keeps its place, as LinkedHashMap keeps the
 * first insertion order.
 */
package rascal;

import java.util.LinkedHashMap;

/** The settings of one group by name, in the order the settings dialog shows them. */
public class SettingsGroup {
	private LinkedHashMap<String, Setting> settings = new LinkedHashMap<String, Setting>();

	public LinkedHashMap<String, Setting> getSettings() {
		return settings;
	}

	public void set(String name, Setting setting) {
		settings.put(name, setting);
	}
}
