/*
 * Each instance is fixed once built; SettingsControl.load changes a value by putting a new Setting
 * in its place. The type of the default value decides how saved text is parsed.
 */
package rascal;

/** One setting: a Boolean, String or Integer value with how the settings dialog treats it. */
public class Setting {
	private Object value;
	private boolean usermodifiable;
	private boolean requiresrestart;
	private String description;

	public Setting(Object value, boolean userModifiable, boolean requiresRestart, String description) {
		this.value = value;
		this.usermodifiable = userModifiable;
		this.requiresrestart = requiresRestart;
		this.description = description;
	}

	public Object getValue() {
		return value;
	}

	public boolean isUserModifiable() {
		return usermodifiable;
	}

	public boolean requiresRestart() {
		return requiresrestart;
	}

	public String getDescription() {
		return description;
	}
}
