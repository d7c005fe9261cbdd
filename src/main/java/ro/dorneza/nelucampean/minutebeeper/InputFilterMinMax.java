/*
 * Accepts an edit only when the text it would produce parses as an integer inside the inclusive
 * range between min and max.
 */
package ro.dorneza.nelucampean.minutebeeper;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

	private int min;
	private int max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			// Splices the new characters into the current text; parse failure, including an empty
			// field after deleting everything, rejects the edit by returning "".
			int input = Integer.parseInt(new StringBuilder(dest).replace(dstart, dend,
					source.subSequence(start, end).toString()).toString());
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		return "";
	}

	private boolean isInRange(int a, int b, int c) {
		// Bounds work in either order, e.g. (10, 1) admits 5.
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}
}
