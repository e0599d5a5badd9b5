/*
 * Wraps the curve points in reading order; getCurve returns the same array, not a copy.
 */
package dc3com;

/** The IV curve of one solar panel. */
public class TelemetryIVCurve {
	private TelemetryIVElement[] curve;

	public TelemetryIVCurve(TelemetryIVElement[] curve) {
		this.curve = curve;
	}

	public TelemetryIVElement[] getCurve() {
		return curve;
	}
}
