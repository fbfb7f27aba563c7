/*
 * Sets the box up through MineBox.use, opens the change screen, types a new password, and then
 * checks the StandIn server's stored password and the toast text. The member run comes second and
 * relies on the admin run having stored "246810".
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xyz.britetra.space.R;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * The box password changed from the mine tab through the box's agent on the local network: the
 * admin's change is kept by the box, a member's is refused and the screen stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    @Rule
    public StandIn standIn = new StandIn();

    private ChangePasswordActivity enter(String password) {
        // No button is pressed: the test relies on setting the full password text to submit the
        // change.
        ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);
        ((EditText) ((PasswordLayout) activity.findViewById(R.id.change_password_input)).getChildAt(0)).setText(password);
        return activity;
    }

    private static String toast() {
        // Toasts here use a custom view, so the text is read from its toast_text field.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void adminChangesTheBoxPasswordAndAMemberIsRefused() throws Exception {
        MineBox.use(standIn, "1");
        ChangePasswordActivity admin = enter("246810");
        StandIn.await(admin::isFinishing);
        assertEquals("246810", standIn.server.getPassword());
        assertEquals(admin.getString(R.string.change_password_success), toast());

        MineBox.use(standIn, "2");
        ChangePasswordActivity member = enter("135790");
        String failed = member.getString(R.string.change_password_failed);
        // A refusal gives no finish to wait on, so the test waits until the latest toast shows the
        // failure text.
        StandIn.await(() -> failed.equals(toast()));
        assertFalse(member.isFinishing());
        // The password is still "246810" from the admin run, so the refused change was not
        // applied.
        assertEquals("246810", standIn.server.getPassword());
    }
}
