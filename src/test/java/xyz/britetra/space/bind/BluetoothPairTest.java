/*
 * Walks one pairing end to end: the StandIn rule starts the BoxServer and points the server URL
 * setting at it, and Phone.nearBox grants the Bluetooth permissions, turns on the LE feature,
 * advertises a BoxDevice and binds the Bluetooth service. The test then drives the search screen,
 * FindBoxActivity and the result sent back. The main looper is idled after each step so scan
 * results, GATT answers and delayed tasks run before the next assertion.
 */
package xyz.britetra.space.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import xyz.britetra.space.BritetraSpaceBluetoothActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.stub.BoxDevice;
import xyz.britetra.space.ui.bind.FindBoxActivity;

/**
 * The Bluetooth search: the box advertising nearby is listed, picking it opens FindBoxActivity,
 * and its bind button pairs over GATT (details and key read from the box).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairTest {
    /**
     * The rule's server backs the box device and supplies the public key the pairing must store.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void searchListsTheBoxAndPairingReadsItsDetailsAndKey() {
        Application app = RuntimeEnvironment.getApplication();
        BoxDevice box = Phone.nearBox(standIn.server);

        ActivityController<BritetraSpaceBluetoothActivity> hub = Robolectric.buildActivity(BritetraSpaceBluetoothActivity.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = hub.get().findViewById(R.id.bluetooth_device_list);
        // Without measure and layout the RecyclerView creates no view holders, so
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // The hint text is the failure message, so a wrong count also shows what the screen told
        // the user.
        assertEquals(((TextView) hub.get().findViewById(R.id.bluetooth_hint)).getText().toString(), 1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent findBox = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals(FindBoxActivity.class.getName(), findBox.getComponent().getClassName());

        // FindBoxActivity is built with the very intent the list click started, so it carries
        // whatever that click put in it.
        ActivityController<FindBoxActivity> find = Robolectric.buildActivity(FindBoxActivity.class, findBox).setup();
        ShadowLooper.idleMainLooper();
        find.get().findViewById(R.id.loading_button_container).performClick();
        // Advances the main looper's clock by three seconds, running tasks posted with delays up
        // to then.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(find.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(find.get()).getResultCode());
        assertEquals(standIn.server.getPublicKey(), PreferenceHelper.getInstance(app).getString("box_rsa_512_key"));
        // Notifications were switched on through the client configuration descriptor alone.
        BluetoothGattCharacteristic data = shadowOf(box.getDevice()).getBluetoothGatts().get(0)
                .getService(BoxDevice.SERVICE).getCharacteristic(BoxDevice.DATA);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, data.getDescriptor(BoxDevice.CCCD).getValue());
        assertNull(data.getDescriptor(BoxDevice.DESCRIPTION).getValue());

        // Handing RESULT_OK back to the search screen makes its hint read bluetooth_paired
        // formatted with the name Britetra Box.
        shadowOf(hub.get()).receiveResult(findBox, Activity.RESULT_OK, new Intent());
        assertEquals(hub.get().getString(R.string.bluetooth_paired, "Britetra Box"),
                ((TextView) hub.get().findViewById(R.id.bluetooth_hint)).getText().toString());
    }
}
