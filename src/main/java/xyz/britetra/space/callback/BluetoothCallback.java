package xyz.britetra.space.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

import xyz.britetra.space.bean.BluetoothGattServiceInfo;

/**
 * What BritetraSpaceBluetoothService reports to the screen bound to it, and what it asks that
 * screen for: the device to connect, the MTU to request and the GATT UUIDs whose results it wants.
 */
public interface BluetoothCallback {
    void onBluetoothStateChanged(int state);

    void onDiscoveryStateChanged(String action);

    void onScanDevice(BluetoothDevice device, boolean found);

    void onBondStateChanged(BluetoothDevice device, int state);

    void onDeviceConnectionStateChanged(BluetoothDevice device, int state);

    void onCharacteristicValue(String value);

    void onNotificationStopped();

    BluetoothDevice getCurrentDevice();

    List<BluetoothDevice> getDeviceList();

    void onGattConnectionStateChange(int state);

    void onGattServicesDiscovered(List<BluetoothGattServiceInfo> services);

    int getRequestMtu();

    void onServicesDiscoverResult(boolean success);

    List<String> getServiceUuidList();

    List<String> getReadUuidList();

    List<String> getWriteUuidList();

    List<String> getNotifyUuidList();

    void onCharacteristicReadResult(String uuid, String value, byte[] raw, boolean success);

    void onCharacteristicWriteResult(String uuid, String value, byte[] raw, boolean success);

    void onCharacteristicChangedResult(String uuid, String value, byte[] raw);

    void onMtuChangeResult(int mtu, boolean success);
}
