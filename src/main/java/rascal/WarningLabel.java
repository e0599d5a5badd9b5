package rascal;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.JLabel;

/**
 * Shows a telemetry value on an opaque label: red outside the error levels, else orange outside
 * the warning levels, else the plain background. A value on a level counts as inside.
 */
public class WarningLabel extends JLabel {
	/**
	 * Infinite defaults mean a label with no levels set never changes colour.
	 */
	private double warninglow = Double.NEGATIVE_INFINITY;
	private double warninghigh = Double.POSITIVE_INFINITY;
	private double errorlow = Double.NEGATIVE_INFINITY;
	private double errorhigh = Double.POSITIVE_INFINITY;

	public WarningLabel() {
		this("");
	}

	public WarningLabel(String text) {
		super(text);
		// JLabel is not opaque by default and would not paint the background colour.
		setOpaque(true);
	}

	public void setWarningLevels(double low, double high) {
		warninglow = low;
		warninghigh = high;
	}

	public void setErrorLevels(double low, double high) {
		errorlow = low;
		errorhigh = high;
	}

	/** Shows the value with at most two decimals and colours the background. */
	public void setText(double value) {
		// "0.##" drops trailing zeros, so 30.0 shows "30" and 7.354 shows "7.35".
		setText(new DecimalFormat("0.##").format(value));
		// Error is tested first, so a value outside both ranges is red, never orange.
		if (value < errorlow || value > errorhigh) {
			setBackground(Color.RED);
		} else if (value < warninglow || value > warninghigh) {
			setBackground(Color.ORANGE);
		} else {
			// Null clears the label's own background so it shows its parent's again.
			setBackground(null);
		}
	}
}
