package xyz.britetra.space.bind;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import xyz.britetra.space.BritetraSpaceBluetoothActivity;
import xyz.britetra.space.BritetraSpaceBluetoothService;
import xyz.britetra.space.BritetraSpaceService;
import xyz.britetra.space.R;
import xyz.britetra.space.stub.BoxDevice;
import xyz.britetra.space.stub.BoxServer;
import xyz.britetra.space.ui.bind.FindBoxActivity;

/**
 * What the phone does between the app's screens in these tests: runs the service a screen started,
 * and pairs with the stand-in box over Bluetooth.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * Runs the BritetraSpaceService command the app started last (e.g. TOKEN).
     */
    public static void runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BritetraSpaceService.class, intent).create().startCommand(0, 1);
    }

    /**
     * A phone with Bluetooth LE and its permissions granted, near the box advertising, whose
     * Bluetooth service the screens bind.
     */
    public static BoxDevice nearBox(BoxServer server) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BoxDevice box = new BoxDevice(server, "00:11:22:33:44:55");
        box.advertise();
        BritetraSpaceBluetoothService service = Robolectric.buildService(BritetraSpaceBluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BritetraSpaceBluetoothService.class), service.onBind(null));
        return box;
    }

    /**
     * Opens the Bluetooth search with hubIntent, picks the box and pairs with it on FindBoxActivity;
     * returns the search screen, which then holds the link to the box.
     */
    public static BritetraSpaceBluetoothActivity pair(BoxServer server, Intent hubIntent) {
        nearBox(server);
        BritetraSpaceBluetoothActivity hub = Robolectric.buildActivity(BritetraSpaceBluetoothActivity.class, hubIntent).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the Bluetooth service the search screen bound; later started services are the app's
        }
        RecyclerView list = hub.findViewById(R.id.bluetooth_device_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent findBox = shadowOf(hub).getNextStartedActivity();
        FindBoxActivity find = Robolectric.buildActivity(FindBoxActivity.class, findBox).setup().get();
        find.findViewById(R.id.loading_button_container).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf(hub).receiveResult(findBox, shadowOf(find).getResultCode(), new Intent());
        return hub;
    }
}
