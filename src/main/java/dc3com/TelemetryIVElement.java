/*
 * Holds one voltage and current byte pair exactly as read from the frame, without scaling.
 */
package dc3com;

/** One point of an IV curve: raw voltage and current, 0 to 255. */
public class TelemetryIVElement {
	private int v;
	private int i;

	public TelemetryIVElement(int v, int i) {
		this.v = v;
		this.i = i;
	}

	public int getV() {
		return v;
	}

	public int getI() {
		return i;
	}
}
