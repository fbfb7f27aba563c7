/*
 * Seeds the app's box table with one bound box whose token comes from a client session registered
 * on the StandIn server, then opens the grant screen for a pending platform login and confirms it.
 * Three outcomes are checked together: the activity result, the grant the server recorded under
 * that login key, and the code shown on screen.
 */
package xyz.britetra.space.ui.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Approving the login a QR code shows: the box issues the code and key, and the platform grants the
 * waiting login with that key.
 */
@RunWith(RobolectricTestRunner.class)
public class GranterLoginTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void qrLoginIsApprovedWithTheBoxKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session is registered under this app's own client uuid and with the authorization
        // "auth-1", which the box row below repeats, so the stored box and the server's client
        // match.
        Map<String, String> session = standIn.server.addClient(AlarmDbUtil.getClientUuid(app), "1", "auth-1", "Pixel");
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(session.get("accessToken"));
        token.setSecretKey(session.get("secretKey"));
        token.setTransformation(session.get("transformation"));
        token.setInitializationVector(session.get("iv"));
        // Expiry is one hour ahead (3600_000 ms), so the token is still valid while the screen
        // uses it.
        token.setTokenExpire(System.currentTimeMillis() + 3600_000L);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("status", "3");
        box.put("name", "Britetra Box");
        box.put("domain", "box.example");
        box.put("publickey", standIn.server.getPublicKey());
        box.put("authorization", "auth-1");
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(app, box, 1);
        // The returned key names the waiting login: it goes to the screen as the platform_key
        // extra and is used afterwards to look up the grant.
        String platformKey = standIn.server.addLoginRequest();

        Intent intent = new Intent(app, GranterLoginActivity.class).putExtra("platform_key", platformKey);
        GranterLoginActivity activity = Robolectric.buildActivity(GranterLoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.granter_confirm).performClick();
        // The grant completes after the click returns, so the test waits through StandIn.await
        // until the screen is finishing.
        StandIn.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(standIn.server.getLoginGrant(platformKey));
        // The regex only requires the displayed code text to end with six digits and allows any
        // prefix.
        assertTrue(((TextView) activity.findViewById(R.id.granter_code)).getText().toString().matches(".*\\d{6}"));
    }
}
