/*
 * Checks InputFilterMinMax on a real EditText: an edit is kept only if the text it would produce
 * is a number within the bounds.
 */
package ro.dorneza.nelucampean.minutebeeper;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFilterMinMaxTest {

	/**
	 * The text is set before the filter is installed, so the starting value is never filtered;
	 * only later edits through the returned Editable are.
	 */
	private static Editable field(InputFilter filter, String text) {
		EditText editText = new EditText(RuntimeEnvironment.getApplication());
		editText.setText(text);
		editText.setFilters(new InputFilter[]{filter});
		return editText.getText();
	}

	@Test
	public void keepsOnlyEditsWhoseResultIsInRange() {
		Editable text = field(new InputFilterMinMax(1, 60), "5");
		text.append("0");
		assertEquals("50", text.toString());
		text.append("0");
		assertEquals("50", text.toString());
		text.append("x");
		assertEquals("50", text.toString());
	}

	@Test
	public void checksTheTextTheEditMakesWhereverItLands() {
		// The bounds are given as strings, high first; inserting 1 before 9 gives 19, which must
		// still pass.
		Editable text = field(new InputFilterMinMax("60", "1"), "9");
		text.insert(0, "1");
		assertEquals("19", text.toString());

		text = field(new InputFilterMinMax(1, 60), "60");
		// Replacing the whole text is judged on the resulting 5, which is in range.
		text.replace(0, 2, "5");
		assertEquals("5", text.toString());
	}
}
