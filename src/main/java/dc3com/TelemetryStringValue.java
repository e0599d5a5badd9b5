/*
 * Wraps a decoded text so getField callers print it through toString.
 */
package dc3com;

/** A telemetry text, such as a command. */
public class TelemetryStringValue {
	private String value;

	public TelemetryStringValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
