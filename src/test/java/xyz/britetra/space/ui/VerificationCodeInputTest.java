/*
 * Types digits into the first child of a VerificationCodeInput and checks that the listener hears
 * nothing after five digits and the full code after the sixth.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationCodeInputTest {

    /**
     * Set by the listener, and null until a code is reported.
     */
    private String completed;

    @Test
    public void theCodeIsReportedOnceAllSixDigitsAreIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerificationCodeInput codeInput = new VerificationCodeInput(activity, null);
        codeInput.setOnCompleteListener(code -> completed = code);
        EditText input = (EditText) codeInput.getChildAt(0);

        input.append("20481");
        assertNull(completed);
        // After five digits, the fifth box, child 5, shows the last digit typed, 1.
        assertEquals("1", ((TextView) codeInput.getChildAt(5)).getText().toString());
        input.append("9");
        assertEquals("204819", completed);
    }
}
