/*
 * Drives the bind flow across real activity classes under Robolectric. Each screen's started
 * intent is passed to the next screen by hand, and results are fed back with receiveResult.
 * pairOnLan announces a box and completes pairing on the find screen, enterPassword moves from
 * bind to initialisation, tokenThenFinish runs the token service a screen starts, and
 * closeBeforeTheToken destroys a screen while that service is still pending. The tests cover a
 * full LAN bind, two early closes, a box already bound to another client, and a Bluetooth retry
 * after a wrong password.
 */
package xyz.britetra.space.ui.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import xyz.britetra.space.BritetraDeviceListActivity;
import xyz.britetra.space.BritetraFindDeviceActivity;
import xyz.britetra.space.BritetraSpaceBluetoothActivity;
import xyz.britetra.space.BritetraSpaceInitActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.bind.Phone;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.stub.BoxDevice;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Binding a new box found on the local network, from the space list's "bind device" to "start use".
 */
@RunWith(RobolectricTestRunner.class)
public class BindBoxTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes and removes the next started intent from from, fails unless it targets type, and
     * builds that activity through setup with the same intent so its extras arrive. It consumes
     * the intent, so a peek kept for a later receiveResult must come first.
     */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /**
     * Closes screen once it has asked for the box's token, before the token comes: it watches the
     * boxes no longer.
     */
    private static void closeBeforeTheToken(ActivityController<?> screen) throws InterruptedException {
        // peekNextStartedService leaves the service queued and never runs it, so the screen is
        // destroyed while its token request is still pending.
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        screen.pause().stop().destroy();
        // An empty observer list on DatabaseContract.CONTENT_URI after destroy shows that the
        // screen stopped watching the box table.
        assertTrue(shadowOf(screen.get().getContentResolver()).getContentObservers(DatabaseContract.CONTENT_URI).isEmpty());
    }

    /**
     * Runs the token request the screen started and waits for the screen to finish.
     */
    private static void tokenThenFinish(Activity activity) throws InterruptedException {
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Executes the service that the wait above saw queued; the wait for finishing below
        // depends on this run.
        Phone.runStartedService();
        StandIn.await(activity::isFinishing);
    }

    /**
     * The bind screen finds the stand-in box on the LAN, and the box is paired on the screen that
     * lists it (running the token request a pairing starts); its result goes back to bind.
     */
    private void pairOnLan(BindBoxActivity bind) throws Exception {
        new BoxDevice(standIn.server, "00:11:22:33:44:55").announce(bind);
        // Advances the main looper by six seconds of clock so the bind screen can act on the
        // announcement and start the find screen.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Peeked rather than taken, so next below can still consume it while this copy is kept for
        // returning find's result to bind.
        Intent findIntent = shadowOf(bind).peekNextStartedActivity();
        BritetraFindDeviceActivity find = next(bind, BritetraFindDeviceActivity.class);
        find.findViewById(R.id.loading_button_container).performClick();
        // Pairing either finishes at once or first starts a token service, and the wait accepts
        // both, so each path is handled.
        StandIn.await(() -> find.isFinishing() || shadowOf(app).peekNextStartedService() != null);
        if (!find.isFinishing()) {
            tokenThenFinish(find);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        // Delivers find's result code and intent to bind as the result of the intent peeked above.
        shadowOf(bind).receiveResult(findIntent, Activity.RESULT_OK, shadowOf(find).getResultIntent());
    }

    /**
     * Types password on the bind screen and taps "next step" on the initialisation it opens.
     */
    private static ActivityController<BritetraSpaceInitActivity> enterPassword(BindBoxActivity bind, String password) {
        PasswordLayout layout = bind.findViewById(R.id.bind_box_password);
        ((EditText) layout.getChildAt(0)).setText(password);
        // Setting the first child's text, cast to EditText, is what makes bind start the
        // initialisation screen that started checks here.
        ActivityController<BritetraSpaceInitActivity> init = started(bind, BritetraSpaceInitActivity.class);
        init.get().findViewById(R.id.loading_button_container).performClick();
        return init;
    }

    @Test
    public void boxOnTheLanIsPairedBoundWithItsPasswordAndOpened() throws Exception {
        // Deletes every stored box first, so the list screen starts from an empty table.
        for (Map<String, String> old : BoxDatabase.queryAllBoxes(app)) {
            BoxDatabase.deleteBox(app, old);
        }
        BritetraDeviceListActivity list = Robolectric.buildActivity(BritetraDeviceListActivity.class).setup().get();
        list.findViewById(R.id.bind_device).performClick();
        // Peeked for pairing with bind's result code at the end, before next consumes it.
        Intent bindIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        BindBoxActivity bind = next(list, BindBoxActivity.class);

        pairOnLan(bind);
        assertTrue(standIn.server.isBound());
        BritetraSpaceInitActivity init = enterPassword(bind, "123456").get();
        tokenThenFinish(init);
        assertEquals("123456", standIn.server.getPassword());
        // The box row stored under the server's box uuid must carry status "3" once initialisation
        // has finished.
        assertEquals("3", BoxDatabase.queryBoxesByField(app, "uuid", standIn.server.getBoxUuid()).get(0).get("status"));

        BindResultActivity result = next(init, BindResultActivity.class);
        result.findViewById(R.id.bind_function).performClick();
        assertEquals(BritetraMainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // Returning bind's result code to the list screen is what makes the list finish.
        shadowOf(list).receiveResult(bindIntent, shadowOf(bind).getResultCode(), null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void pairingClosedBeforeItsTokenStopsWatchingTheBoxes() throws Exception {
        BindBoxActivity bind = Robolectric.buildActivity(BindBoxActivity.class).setup().get();
        new BoxDevice(standIn.server, "00:11:22:33:44:55").announce(bind);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ActivityController<BritetraFindDeviceActivity> find = started(bind, BritetraFindDeviceActivity.class);
        find.get().findViewById(R.id.loading_button_container).performClick();
        // Follows the same path as pairOnLan up to the click, but the find screen is closed before
        // its token service runs.
        closeBeforeTheToken(find);
    }

    @Test
    public void initialisationClosedBeforeItsTokenStopsWatchingTheBoxes() throws Exception {
        BindBoxActivity bind = Robolectric.buildActivity(BindBoxActivity.class).setup().get();
        pairOnLan(bind);
        // Closes the initialisation screen that enterPassword opened, also before its token
        // service runs.
        closeBeforeTheToken(enterPassword(bind, "123456"));
    }

    @Test
    public void aBoxBoundToAnotherPhoneEndsOnTheResultSayingSo() throws Exception {
        // A client registered under a different uuid before pairing is what sends bind straight to
        // the result screen with the bind_device_failed_hint_409 text.
        standIn.server.addClient("other-phone", "1", "auth-1", "Pixel");
        BindBoxActivity bind = Robolectric.buildActivity(BindBoxActivity.class).setup().get();
        pairOnLan(bind);
        BindResultActivity result = next(bind, BindResultActivity.class);
        assertEquals(result.getString(R.string.bind_device_failed_hint_409), ((TextView) result.findViewById(R.id.bind_result_hint)).getText().toString());
    }

    @Test
    public void overBluetoothAWrongPasswordIsAskedForAgainAndTheRightOneBinds() throws Exception {
        JsonObject password = new JsonObject();
        password.addProperty("newPassword", "123456");
        // Gives the server a Bluetooth setup whose newPassword is "123456"; Phone.pair then opens
        // the hub, and the bind screens below are started from it.
        standIn.server.bluetooth(5, password);
        BritetraSpaceBluetoothActivity hub = Phone.pair(standIn.server, new Intent(app, BritetraSpaceBluetoothActivity.class));

        // "111111" differs from the box password, so initialisation finishes without a token and
        // the hub opens a new bind screen showing the wrong-password hint.
        BritetraSpaceInitActivity init = enterPassword(next(hub, BindBoxActivity.class), "111111").get();
        StandIn.await(init::isFinishing);
        BindBoxActivity again = next(hub, BindBoxActivity.class);
        assertEquals(again.getString(R.string.bind_box_password_wrong), ((TextView) again.findViewById(R.id.bind_box_hint)).getText().toString());

        // init is reused for the second attempt, with the right password, which runs the token
        // request and ends on the success text.
        init = enterPassword(again, "123456").get();
        tokenThenFinish(init);
        assertEquals("3", BoxDatabase.queryBoxesByField(app, "uuid", standIn.server.getBoxUuid()).get(0).get("status"));
        BindResultActivity result = next(init, BindResultActivity.class);
        assertEquals(result.getString(R.string.bind_device_success), ((TextView) result.findViewById(R.id.bind_result_text)).getText().toString());
    }
}
