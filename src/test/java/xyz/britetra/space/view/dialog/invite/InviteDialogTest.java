/*
 * Shows the invite dialog twice on one instance. The first time, with space left and a code, it
 * checks the shown link, that the positive button copies the link to the clipboard, and that the
 * dialog closes. The second time, marked full with no code, it checks that the full notice shows.
 */
package xyz.britetra.space.view.dialog.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.britetra.space.R;
import xyz.britetra.space.util.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class InviteDialogTest {

    @Test
    public void theInviteLinkIsCopiedAndAFullSpaceSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InviteDialog dialog = new InviteDialog(activity);
        // The link is the base url with the code's query string appended as given.
        String link = UrlConfig.getBaseUrl() + "?code=7f3a";

        dialog.showInvite(true, "?code=7f3a");
        assertEquals(link, ((TextView) dialog.findViewById(R.id.alert_content)).getText().toString());
        dialog.findViewById(R.id.alert_positive).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());

        dialog.showInvite(false, null);
        assertEquals(activity.getString(R.string.invite_member_full),
                ((TextView) dialog.findViewById(R.id.alert_content)).getText().toString());
    }
}
