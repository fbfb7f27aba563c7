package xyz.britetra.space.ui.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.britetra.space.R;
import xyz.britetra.space.bind.Phone;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Joining a box by invite link: the member is stored on the box and the box becomes the one in use
 * with its token alarm; a link whose key fingerprint is not the box's is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GranteeLoginTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns right after the tap; callers wait for the outcome themselves.
     */
    private GranteeLoginActivity join(String link) {
        GranteeLoginActivity activity = Robolectric.buildActivity(GranteeLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.grantee_invite_link)).setText(link);
        ((EditText) activity.findViewById(R.id.grantee_nickname)).setText("Ann");
        activity.findViewById(R.id.grantee_join).performClick();
        return activity;
    }

    @Test
    public void inviteJoinsTheBoxAndMakesItTheOneInUse() throws Exception {
        String link = standIn.server.addInvite(null);
        GranteeLoginActivity activity = join(link);
        // Joining starts a service that does not run on its own here; Phone.runStartedService runs
        // it, after which the test waits for the activity to finish.
        StandIn.await(() -> shadowOf(app).peekNextStartedService() != null);
        Phone.runStartedService();
        StandIn.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String boxUuid = standIn.server.getBoxUuid();
        assertEquals(boxUuid, BoxDatabase.getActiveBoxUuid(app));
        // The stored box has bind -1, and the alarm lookup below uses the same uuid and bind pair.
        assertEquals("-1", BoxDatabase.queryBoxesByField(app, "uuid", boxUuid).get(0).get("bind"));
        assertNotNull(AlarmDbUtil.getAlarmId(boxUuid, "-1"));
        // "aoid=" is five characters, so the rest of the link after it is taken as the member id;
        // this holds only while aoid is the link's last parameter.
        String aoId = link.substring(link.indexOf("aoid=") + 5);
        assertEquals("Ann", standIn.server.getMember(aoId).get("nickName"));
    }

    @Test
    public void linkWithAnotherKeysFingerprintIsRefused() throws Exception {
        // Replaces the fingerprint with 64 hex characters, two for each repeat of ab.
        String link = standIn.server.addInvite(null).replaceAll("keyfingerprint=[0-9a-f]+", "keyfingerprint=" + "ab".repeat(32));
        GranteeLoginActivity activity = join(link);
        TextView hint = activity.findViewById(R.id.grantee_hint);
        StandIn.await(() -> hint.length() > 0);

        assertEquals(activity.getString(R.string.grantee_key_refused), hint.getText().toString());
        // Nothing is stored, and join is enabled again for another try.
        assertTrue(BoxDatabase.queryAllBoxes(app).isEmpty());
        assertTrue(activity.findViewById(R.id.grantee_join).isEnabled());
    }
}
