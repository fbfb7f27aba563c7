/*
 * Pairs a hub over Bluetooth with a box password set on the StandIn server, then drives
 * UnbindDeviceActivity through its code check screen. enter clicks confirm, checks that
 * UnbindVerifyCheckActivity was started, returns an OK result carrying the typed code, and idles
 * the main looper before any assertion. The second test unregisters the bridge's commands first
 * and expects a cancelled result with the box still bound.
 */
package xyz.britetra.space.ui.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import xyz.britetra.space.BritetraSpaceBluetoothActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.bind.Phone;
import xyz.britetra.space.bridge.BoxBindBridge;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.ui.UnbindVerifyCheckActivity;

/**
 * Unbinding over Bluetooth: the box password typed on the code screen reaches the box; a wrong one
 * shows the tries left, the right one unbinds the box. Without a box on Bluetooth nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UnbindDeviceTest {
    @Rule
    public StandIn standIn = new StandIn();

    private void enter(UnbindDeviceActivity activity, String code) {
        activity.findViewById(R.id.unbind_confirm).performClick();
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnbindVerifyCheckActivity.class.getName(), verify.getComponent().getClassName());
        shadowOf(activity).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("code", code));
        // Idling runs the main-thread work queued by the result, which the checks below then read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void boxPasswordUnbindsTheBoxAfterAWrongTry() throws Exception {
        // A client is registered under another uuid, so the server starts out bound and each test
        // checks isBound against that.
        standIn.server.addClient("other-phone", "1", "auth-1", "Pixel");
        JsonObject password = new JsonObject();
        password.addProperty("newPassword", "123456");
        standIn.server.bluetooth(5, password);
        BritetraSpaceBluetoothActivity hub = Phone.pair(standIn.server, new Intent(RuntimeEnvironment.getApplication(), BritetraSpaceBluetoothActivity.class));
        UnbindDeviceActivity activity = Robolectric.buildActivity(UnbindDeviceActivity.class).setup().get();

        enter(activity, "111111");
        assertFalse(activity.isFinishing());
        // After the wrong "111111", the hint is unbind_password_error formatted with 4 and the box
        // stays bound.
        assertEquals(activity.getString(R.string.unbind_password_error, 4), ((TextView) activity.findViewById(R.id.unbind_hint)).getText().toString());
        assertTrue(standIn.server.isBound());

        enter(activity, "123456");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(standIn.server.isBound());
        // The right code clears the server's password as well as its bound flag, while the hub
        // screen stays open.
        assertNull(standIn.server.getPassword());
        assertFalse(hub.isFinishing());
    }

    @Test
    public void withoutABoxOnBluetoothNothingIsUnbound() throws Exception {
        // Clearing BoxBindBridge's registered commands is what leaves this test without a box on
        // Bluetooth.
        BoxBindBridge.getInstance().unregisterCommands();
        standIn.server.addClient("other-phone", "1", "auth-1", "Pixel");
        UnbindDeviceActivity activity = Robolectric.buildActivity(UnbindDeviceActivity.class).setup().get();
        enter(activity, "123456");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(standIn.server.isBound());
    }
}
