/*
 * Tests the space list screen against the server held by the StandIn rule. Each test clears the
 * box table in forgetBoxes and inserts rows built by box. It then opens the activity through setup
 * and taps a list row. Finally it checks the status column that status reads back and whether the
 * list finished. As the assertions after each switch show, status 3 marks the box in use and 2
 * another bound box. Status 0 marks the offline box of the Bluetooth test.
 */
package xyz.britetra.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxInfo;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bind.Phone;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.ui.ListRows;
import xyz.britetra.space.ui.authorization.GranteeLoginActivity;
import xyz.britetra.space.ui.bind.BindBoxActivity;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * The space list: the box in use first, switching to another box (its token still valid, or
 * renewed by the token service first), and an offline box's network set up over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class BritetraDeviceListActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetBoxes() {
        // Deleting every stored row keeps each test's list to the boxes it inserts itself.
        for (Map<String, String> old : BoxDatabase.queryAllBoxes(app)) {
            BoxDatabase.deleteBox(app, old);
        }
    }

    /**
     * Only the token's expiry is set, so whether a switch needs a token renewal depends on expire
     * alone. Every row is marked bound, with domain box.example.
     */
    private static Map<String, String> box(String uuid, String name, int status, long expire) {
        BritetraBoxToken token = new BritetraBoxToken();
        token.setTokenExpire(expire);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", uuid);
        box.put("bind", "1");
        box.put("name", name);
        box.put("status", String.valueOf(status));
        box.put("domain", "box.example");
        box.put("token", new Gson().toJson(token));
        return box;
    }

    private String status(String uuid) {
        // Reads the first row stored under that uuid; a uuid with no row fails with an index
        // error.
        return BoxDatabase.queryBoxesByField(app, "uuid", uuid).get(0).get("status");
    }

    private static BritetraDeviceListActivity open() {
        return Robolectric.buildActivity(BritetraDeviceListActivity.class).setup().get();
    }

    private static void clickRow(Activity list, int position) {
        ListRows.row(list.findViewById(R.id.britetra_device_list), position).performClick();
    }

    @Test
    public void boxInUseComesFirstAndABoxWithAValidTokenIsSwitchedToAtOnce() {
        // An expiry 3,600,000 ms (one hour) ahead of now counts as a valid token.
        long hour = System.currentTimeMillis() + 3600_000L;
        BoxDatabase.insertBox(app, box("home", "Home", 2, hour), 1);
        BoxDatabase.insertBox(app, box("office", "Office", 3, hour), 1);
        BritetraDeviceListActivity list = open();
        RecyclerView rows = list.findViewById(R.id.britetra_device_list);
        // Office is in row 0 though inserted second, because its status 3 marks it as the box in
        // use.
        assertEquals("Office", ((TextView) ListRows.row(rows, 0).findViewById(R.id.britetra_device_name)).getText().toString());
        list.findViewById(R.id.login_more_devices).performClick();
        assertEquals(GranteeLoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Row 1 is Home and its token is valid. The tap therefore swaps the statuses to home 3 and
        // office 2 and finishes the list with no token request.
        clickRow(list, 1);
        assertEquals("3", status("home"));
        assertEquals("2", status("office"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void aStaleTokenIsRenewedByTheTokenServiceBeforeTheSwitch() throws Exception {
        // The client registered with the phone's client uuid and auth-1 matches the authorization
        // stored on the stale row below, which is what lets the token service renew it.
        standIn.server.addClient(AlarmDbUtil.getClientUuid(app), "1", "auth-1", "Pixel");
        // An expiry one second in the past makes this token stale.
        Map<String, String> stale = box(standIn.server.getBoxUuid(), "Home", 2, System.currentTimeMillis() - 1000L);
        stale.put("authorization", "auth-1");
        BoxDatabase.insertBox(app, stale, 1);
        BoxDatabase.insertBox(app, box("office", "Office", 3, System.currentTimeMillis() + 3600_000L), 1);
        BritetraDeviceListActivity list = open();

        clickRow(list, 1);
        assertFalse(list.isFinishing());
        // Peeking leaves the TOKEN intent queued for Phone.runStartedService to run.
        assertEquals(BritetraSpaceService.ACTION_TOKEN, shadowOf(app).peekNextStartedService().getAction());
        Phone.runStartedService();
        // The list finishes only once the renewed token has arrived, so the test waits for it.
        StandIn.await(list::isFinishing);
        assertEquals("3", status(standIn.server.getBoxUuid()));
        assertEquals("2", status("office"));
    }

    @Test
    public void anOfflineBoxGetsItsWifiSetUpOverBluetooth() throws Exception {
        standIn.server.addWifiNetwork("Home Wi-Fi", "wifi-secret");
        // Status 0 with expiry 0 makes the Home box offline. Its info carries the Bluetooth
        // address that the search intent must forward.
        Map<String, String> offline = box(standIn.server.getBoxUuid(), "Home", 0, 0L);
        BritetraBoxInfo info = new BritetraBoxInfo();
        info.setBluetoothAddress("00:11:22:33:44:55");
        offline.put("info", new Gson().toJson(info));
        BoxDatabase.insertBox(app, offline, 1);
        BritetraDeviceListActivity list = open();

        clickRow(list, 0);
        // Confirming the dialog starts BindBoxActivity with distribute_network set.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent setup = shadowOf(list).getNextStartedActivity();
        assertTrue(setup.getBooleanExtra("distribute_network", false));
        BindBoxActivity bind = Robolectric.buildActivity(BindBoxActivity.class, setup).setup().get();
        Intent search = shadowOf(bind).getNextStartedActivity();
        assertEquals("00:11:22:33:44:55", search.getStringExtra("bluetooth_address"));

        BritetraSpaceBluetoothActivity hub = Phone.pair(standIn.server, search);
        BindBoxActivity wifi = Robolectric.buildActivity(BindBoxActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // Idling lets the Wi-Fi screen fill the SSID field with the network added to the server at
        // the start.
        ShadowLooper.idleMainLooper();
        assertEquals("Home Wi-Fi", ((EditText) wifi.findViewById(R.id.bind_box_wifi_ssid)).getText().toString());
        ((EditText) wifi.findViewById(R.id.bind_box_wifi_password)).setText("wifi-secret");
        wifi.findViewById(R.id.bind_box_wifi_confirm).performClick();
        StandIn.await(wifi::isFinishing);
        // RESULT_OK plus the server's SSID show that the network settings reached the box.
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
        assertEquals("Home Wi-Fi", standIn.server.getWifiSsid());
    }
}
