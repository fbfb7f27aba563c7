/*
 * Opens MemberInformationActivity with a member uuid and a peek_state value, then drives its
 * invite, copy and delete controls and checks both the server and the phone's box database. delete
 * clicks the delete control and then confirms in the latest dialog, so a single call covers both
 * steps. The admin test uses a member set up by MineBox.withMember with peek_state 1. The two
 * leave tests pass this app's own client uuid with peek_state 3 and differ only in the value given
 * to MineBox.use.
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.britetra.space.R;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.UrlConfig;

/**
 * A member's details from the box: the admin invites the member again with a link that is copied,
 * or removes the member; a member leaving removes the box from the phone and opens the main
 * screen; a refused removal is told and the screen stays.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberInformationActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both extras are put on the intent before setup, so the activity has them from its first
     * lifecycle step.
     */
    private MemberInformationActivity open(String uuid, int peekState) {
        Intent intent = new Intent(app, MemberInformationActivity.class).putExtra("uuid", uuid).putExtra("peek_state", peekState);
        return Robolectric.buildActivity(MemberInformationActivity.class, intent).setup().get();
    }

    private static String text(MemberInformationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text from the custom toast view's toast_text field rather than from a plain toast
     * message.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void delete(MemberInformationActivity activity) {
        activity.findViewById(R.id.delete_member).performClick();
        // The latest dialog is the confirmation opened by the previous click; clicking
        // delete_confirm on it sends the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirm).performClick();
    }

    @Test
    public void adminSeesAMemberInvitesItAgainAndRemovesIt() throws Exception {
        String phone = MineBox.withMember(standIn);
        MemberInformationActivity activity = open(phone, 1);
        assertEquals("member2", text(activity, R.id.member_nickname));
        assertEquals("2", text(activity, R.id.member_id));
        assertEquals("0.0B", text(activity, R.id.member_used_size));
        assertEquals("Pixel 7", text(activity, R.id.member_bind_phone));

        activity.findViewById(R.id.invite_again_container).performClick();
        // The invite dialog appears after the click has been handled, so the test waits for a
        // dialog that is showing.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog invite = ShadowDialog.getLatestDialog();
        String link = ((TextView) invite.findViewById(R.id.alert_content)).getText().toString();
        // The link must start with the base URL plus "?subdomain=" and end with "&aoid=2",
        // matching the member id shown above; the link itself is used as the failure message.
        assertTrue(link, link.startsWith(UrlConfig.getBaseUrl() + "?subdomain=") && link.endsWith("&aoid=2"));
        invite.findViewById(R.id.alert_positive).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        delete(activity);
        // Removal must close the screen, drop member "2" on the server, and clear the phone's
        // active user row for that uuid.
        StandIn.await(activity::isFinishing);
        assertNull(standIn.server.getMember("2"));
        assertNull(BoxDatabase.getActiveUserInfo(app, phone));
    }

    @Test
    public void aMemberLeavingTheBoxGoesToTheMainScreen() throws Exception {
        MineBox.use(standIn, "2");
        MemberInformationActivity activity = open(AlarmDbUtil.getClientUuid(app), 3);
        delete(activity);
        StandIn.await(activity::isFinishing);
        // Leaving must start BritetraMainActivity and leave no box stored on the phone.
        assertEquals(BritetraMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BoxDatabase.queryAllBoxes(app).isEmpty());
        assertNull(standIn.server.getMember("2"));
    }

    @Test
    public void theAdminCannotLeaveItsBox() throws Exception {
        MineBox.use(standIn, "1");
        MemberInformationActivity activity = open(AlarmDbUtil.getClientUuid(app), 3);
        delete(activity);
        // Waits for any toast, then checks that it shows the delete_fail text and that both the
        // screen and server member "1" remain.
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.delete_fail), toast());
        assertFalse(activity.isFinishing());
        assertNotNull(standIn.server.getMember("1"));
    }
}
