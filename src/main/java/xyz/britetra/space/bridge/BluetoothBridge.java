/*
 * Single shared relay for Bluetooth scan events between the commands and listener objects
 * inherited from BridgeBase. Device discoveries go to commands when it implements
 * BluetoothDeviceCommands; scan results and completion go to listener when it implements
 * BluetoothScanListener. Each notify call runs its callback directly on the caller's thread and is
 * a no-op when no matching receiver is registered.
 */
package xyz.britetra.space.bridge;

import android.bluetooth.BluetoothDevice;

import xyz.britetra.space.abs.BridgeBase;

public class BluetoothBridge extends BridgeBase {
    public interface BluetoothDeviceCommands extends BridgeBase.BridgeCommands {
        void onDeviceFound(BluetoothDevice device, int paired);
    }

    public interface BluetoothScanListener extends BridgeBase.BridgeListener {
        void onScanFinished();
        void onScanResult(boolean isSuccess, boolean isFinish);
    }

    /**
     * Created eagerly at class load; with the private constructor this is the only instance.
     */
    private static final BluetoothBridge INSTANCE = new BluetoothBridge();

    private BluetoothBridge() {
    }

    public static BluetoothBridge getInstance() {
        return INSTANCE;
    }

    public void notifyDeviceFound(BluetoothDevice device, int paired) {
        if (commands != null && commands instanceof BluetoothDeviceCommands) {
            ((BluetoothDeviceCommands) commands).onDeviceFound(device, paired);
        }
    }

    /**
     * Returns true only when a BluetoothScanListener received the call. For example, with no
     * listener, or with a listener from another bridge, the result is dropped and false comes
     * back.
     */
    public boolean notifyScanResult(boolean isSuccess, boolean isFinish) {
        boolean isHandle = false;

        if (listener != null && listener instanceof BluetoothScanListener) {
            isHandle = true;
            ((BluetoothScanListener) listener).onScanResult(isSuccess, isFinish);
        }

        return isHandle;
    }

    public void notifyScanFinished() {
        if (listener != null && listener instanceof BluetoothScanListener) {
            ((BluetoothScanListener) listener).onScanFinished();
        }
    }
}
