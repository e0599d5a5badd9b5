/*
 * Wraps an unsigned byte or word, 0 to 65535, unconverted.
 */
package dc3com;

/** A raw telemetry number, as it stands in the frame. */
public class TelemetryValue {
	private int value;

	public TelemetryValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
