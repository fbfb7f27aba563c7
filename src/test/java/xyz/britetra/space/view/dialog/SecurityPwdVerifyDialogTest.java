/*
 * Builds the password verify dialog with a listener that records each password it is asked to
 * check. The listener answers every check with result 1028, which the dialog handles as a failed
 * check. The test then types three six-digit passwords into the PasswordLayout field and follows
 * the notice and the dialog's state.
 */
package xyz.britetra.space.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.view.password.PasswordLayout;

@RunWith(RobolectricTestRunner.class)
public class SecurityPwdVerifyDialogTest {

    private final List<String> checked = new ArrayList<>();
    /**
     * Counts calls to onAttemptsUsedUp, which must end at exactly one.
     */
    private int usedUp;

    @Test
    public void aFullPasswordIsCheckedAndThreeWrongOnesCloseTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecurityPwdVerifyDialog dialog = DialogHelper.createPwdVerifyDialog(activity,
                new SecurityPwdVerifyDialog.PwdVerifyListener() {
                    @Override
                    public void onAttemptsUsedUp() {
                        usedUp++;
                    }

                    @Override
                    public void verifyPassword(String psw, SecurityPwdVerifyDialog.PwdResultCallback resultCallback) {
                        checked.add(psw);
                        resultCallback.onResult(1028);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        dialog.show();
        PasswordLayout passwordLayout = dialog.findViewById(R.id.pass_layout);
        EditText input = (EditText) passwordLayout.getChildAt(0);
        TextView notice = dialog.findViewById(R.id.tv_notice);

        // Five digits do not trigger a check; the sixth digit does.
        input.append("12345");
        assertTrue(checked.isEmpty());
        input.append("6");
        assertEquals("123456", checked.get(0));
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice counts down: it holds 2 after the first failure and 1 after the second.
        assertTrue(notice.getText().toString().contains("2"));

        input.setText("");
        // Clearing the field hides the notice with INVISIBLE, so the layout keeps the notice's
        // space.
        assertEquals(View.INVISIBLE, notice.getVisibility());
        input.append("654321");
        assertTrue(notice.getText().toString().contains("1"));
        assertTrue(dialog.isShowing());

        input.setText("");
        input.append("111111");
        assertEquals(3, checked.size());
        // The third failure closes the dialog and reports the attempts used up once.
        assertFalse(dialog.isShowing());
        assertEquals(1, usedUp);
    }
}
