/*
 * Runs Bluetooth for its clients as a bound Android Service. On devices without the LE feature it
 * drives classic discovery and probes RFCOMM sockets; on devices with it, it runs LE scans and
 * GATT connections with a queue of characteristic and descriptor operations. Binder calls,
 * broadcast events, scan results, socket probe results and GATT completions become Messages for
 * MessageHandler, which does the work on the handler's thread and reports to the BluetoothCallback
 * set through the binder. A GATT read, write or notification request goes through postOperation,
 * then enqueueOperation, then performOperation, and each read, write or descriptor completion
 * posts a request that runs processNextOperation to start the next queued operation. The callback
 * must be set before use, because most handler cases and GATT callbacks skip their reporting while
 * it is null.
 */
package xyz.britetra.space;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.bean.BluetoothGattCharacteristicInfo;
import xyz.britetra.space.bean.BluetoothGattServiceInfo;
import xyz.britetra.space.bean.GATTDeviceInfo;
import xyz.britetra.space.callback.BluetoothCallback;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.ThreadPoolManager;

/**
 * gattByDevice tracks every GATT client that has not yet been closed, so connectOrDelay can tear
 * them all down before a new connect. currentGatt is the one client that binder requests and
 * queued operations act on.
 */
public class BritetraSpaceBluetoothService extends Service {
    private final static String TAG = BritetraSpaceBluetoothService.class.getSimpleName();
    /**
     * Message codes for MessageHandler. Events from receivers, scan callbacks, the socket worker
     * and GATT callbacks are converted to these so that the queue and connect logic run on the
     * handler's thread in arrival order.
     */
    private final static int MSG_BLE_ADAPTER_STATE_CHANGED = 0x1;
    private final static int MSG_BLE_ADAPTER_DISCOVERY_CHANGED = 0x2;
    private final static int MSG_BLE_ADAPTER_SCAN_DEVICE = 0x3;
    private final static int MSG_BLE_ADAPTER_BOND_STATE_CHANGED = 0x4;
    private final static int MSG_BLE_ADAPTER_CONNECTION_STATE_CHANGED = 0x5;
    private final static int MSG_BLE_ADAPTER_SOCKET_CONNECTION_RESULT = 0x6;
    private final static int MSG_BLE_CONNECT_DEVICE_DELAY = 0x7;
    private final static int MSG_BLE_CHARACTERISTIC_RESULT = 0x8;
    private final static int MSG_BLE_REQUEST_OPERATION = 0x9;
    private final static int MSG_BLE_PROCESS_OPERATION = 0xa;
    /**
     * Descriptor UUID that setNotification looks for. Writing ENABLE_NOTIFICATION_VALUE or
     * DISABLE_NOTIFICATION_VALUE to this descriptor is what switches notifications on the remote
     * side; setCharacteristicNotification by itself only changes local delivery.
     */
    private final static UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Decided once in initialize from the FEATURE_BLUETOOTH_LE system feature. It picks the path
     * used everywhere else: which receiver actions are registered, whether onDestroy stops a scan
     * or cancels discovery, whether GATT connects run, and whether operationQueue exists.
     */
    private boolean hasBle = false;
    private LocalBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Created in onCreate and set to null in onDestroy. Every post site checks it for null, so
     * events that arrive after destruction are dropped instead of being queued.
     */
    private MessageHandler handler;
    private BluetoothStateReceiver stateReceiver;
    /**
     * Set only through LocalBinder.setCallback. Until then, handler cases that report state do
     * nothing; for example, onAdapterStateChanged is skipped, so leScanner is not refreshed on
     * adapter on or off.
     */
    private BluetoothCallback callback;
    /**
     * Concurrent map because GATT callbacks remove entries while connectOrDelay or disconnectAll
     * iterate it. It does not accept null values, which is why connectGatt skips a null client.
     * After disconnectAll it is null, and the readers here check for that.
     */
    private Map<BluetoothDevice, BluetoothGatt> gattByDevice;
    /**
     * Exists only when hasBle is true. It holds operations that the stack refused to start while
     * pendingCount was above zero; processNextOperation polls them in FIFO order.
     */
    private Queue<GATTDeviceInfo> operationQueue;
    /**
     * True after notifications were switched on locally for a characteristic. It is cleared by a
     * disable request, a new connect, or a failed descriptor write, and a failed descriptor write
     * reports onNotificationStopped only while it is still true.
     */
    private boolean notificationEnabling;
    /**
     * The client returned by the latest connectGatt, which may be null if the platform refused the
     * connect. readCharacteristic, writeCharacteristic, setNotification and performOperation all
     * act on it, and only disconnectAll or a refused connect set it back to null.
     */
    private BluetoothGatt currentGatt;
    /**
     * Rough count of operations that were started or queued but have not completed yet.
     * enqueueOperation increments it, processNextOperation decrements it, and both floor it at
     * zero; the count decides whether a refused operation is kept or dropped.
     */
    private int pendingCount = 0;
    /**
     * A single shared instance, because stopScan only stops a scan started with the same callback
     * object. This lets one stopScan call end a scan begun by any of the startScan variants.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (null != result && null != handler) {
                BluetoothDevice device = result.getDevice();
                if (null != device) {
                    // arg1 is -1 when a filtered match is lost and 1 otherwise; the handler turns
                    // a negative value into onScanDevice(device, false). The device travels under
                    // the "bluetooth_device" key, the key that every device-carrying message here
                    // uses.
                    Message msg = handler.obtainMessage(MSG_BLE_ADAPTER_SCAN_DEVICE, ((callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) ? -1 : 1), 0);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bluetooth_device", device);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        LogUtil.debug(TAG, "on create");
        super.onCreate();
        // The handler is built before initialize, so the receiver registered there already has
        // somewhere to post events. It is created on the thread running onCreate, so messages are
        // handled on that thread's looper.
        handler = new MessageHandler(this);
        initialize();
    }

    private void initialize() {
        // getDefaultAdapter gives null on hardware without Bluetooth, which is why the binder
        // methods check bluetoothAdapter before use.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PackageManager packageManager = getPackageManager();
        if (null != packageManager) {
            hasBle = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            hasBle = false;
        }
        if (hasBle) {
            operationQueue = new ConcurrentLinkedQueue<>();
            pendingCount = 0;
        }
        gattByDevice = new ConcurrentHashMap<>();

        stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The LE path gets its devices from scan callbacks, so discovery, found, bond and
        // connection broadcasts are registered only for the classic path. Adapter state changes
        // are registered on both paths.
        if (!hasBle) {
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        }
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LogUtil.debug(TAG, "on destroy");
        // Scans and discovery are stopped only while the adapter is on. When the adapter is off
        // the scanner cannot be obtained and no discovery is running.
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
            if (hasBle) {
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    leScanner.stopScan(scanCallback);
                }
            } else {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }

        if (null != stateReceiver) {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and logged and teardown continues.
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // GATT clients exist only on the LE path, so disconnectAll runs only there.
        if (hasBle) {
            disconnectAll();
        }
        if (null != handler) {
            // A null token removes every pending message, including a delayed connect posted by
            // stopScanDelayed, connectAtPosition or connectOrDelay, so none fires after
            // destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the service through a WeakReference, so delayed messages do not keep a destroyed
     * service reachable. Once the service has been collected, messages go to super and are
     * ignored.
     */
    static class MessageHandler extends Handler {
        private WeakReference<BritetraSpaceBluetoothService> serviceRef;

        public MessageHandler(BritetraSpaceBluetoothService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BritetraSpaceBluetoothService service = serviceRef.get();
            if (null == service) {
                super.handleMessage(msg);
                return;
            }
            BluetoothDevice device;
            // peekData returns the Bundle only if one was set and does not create one, so message
            // types sent without data give null here.
            Bundle data = msg.peekData();
            switch (msg.what) {
                case MSG_BLE_ADAPTER_STATE_CHANGED:
                    // The adapter state is in arg1 and the previous state in arg2; both are -1
                    // when the broadcast lacked them. The scanner refresh runs only alongside the
                    // callback report.
                    if (null != service.callback && null != service.bluetoothAdapter) {
                        service.onAdapterStateChanged(msg.arg1);
                        service.callback.onBluetoothStateChanged(msg.arg1);
                    }
                    break;
                case MSG_BLE_ADAPTER_DISCOVERY_CHANGED:
                    // obj carries the broadcast action string, either discovery started or
                    // discovery finished. The message is dropped if the adapter was switched off
                    // in between.
                    if (msg.obj instanceof String && null != service.callback && null != service.bluetoothAdapter && service.bluetoothAdapter.isEnabled()) {
                        service.callback.onDiscoveryStateChanged((String) msg.obj);
                    }
                    break;
                case MSG_BLE_ADAPTER_SCAN_DEVICE:
                    if (null != data) {
                        device = null;
                        try {
                            device = data.getParcelable("bluetooth_device");
                        } catch (Exception e) {
                            device = null;
                            e.printStackTrace();
                        }
                        if (null == device) {
                            break;
                        }
                        if (null != service.callback) {
                            // A negative arg1 marks a lost LE match and reports false. Both LE
                            // matches and classic found broadcasts use 1, which reports true.
                            if (msg.arg1 < 0) {
                                service.callback.onScanDevice(device, false);
                            } else {
                                service.callback.onScanDevice(device, true);
                            }
                        }
                    }
                    break;
                case MSG_BLE_ADAPTER_BOND_STATE_CHANGED:
                    if (null != data) {
                        device = null;
                        try {
                            device = data.getParcelable("bluetooth_device");
                        } catch (Exception e) {
                            device = null;
                            e.printStackTrace();
                        }
                        // arg1 is the new bond state taken from the broadcast, or -1 if it was
                        // missing.
                        if (null != device && null != service.callback) {
                            service.callback.onBondStateChanged(device, msg.arg1);
                        }
                    }
                    break;
                case MSG_BLE_ADAPTER_CONNECTION_STATE_CHANGED:
                    if (null != data) {
                        device = null;
                        try {
                            device = data.getParcelable("bluetooth_device");
                        } catch (Exception e) {
                            device = null;
                            e.printStackTrace();
                        }
                        if (null != device && null != service.callback) {
                            service.callback.onDeviceConnectionStateChanged(device, msg.arg1);
                        }
                    }
                    break;
                case MSG_BLE_ADAPTER_SOCKET_CONNECTION_RESULT:
                    // arg1 comes from probeSocketConnection: 0 means the socket was already
                    // connected, a positive value means the connect succeeded, and a negative
                    // value means every UUID failed. The Toast is shown on the handler's thread.
                    Toast.makeText(service, ((msg.arg1 == 0) ? R.string.device_already_connected : ((msg.arg1 > 0) ? R.string.connect_device_success : R.string.connect_device_failed)), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_BLE_CONNECT_DEVICE_DELAY:
                    // arg2 chooses the target. A value of 0 reconnects the callback's current
                    // device; any other value treats arg1 as an index into the callback's device
                    // list. For example, connectAtPosition(3) posts arg1=3 and arg2=1, which leads
                    // to connectDeviceAt(3).
                    if (msg.arg2 == 0) {
                        service.connectCurrentDevice();
                    } else {
                        service.connectDeviceAt(msg.arg1);
                    }
                    break;
                case MSG_BLE_CHARACTERISTIC_RESULT:
                    if (null != data) {
                        String characteristicUUID = data.getString("characteristic_uuid", "");
                        String value = data.getString("gatt_value", "");
                        // Empty UUIDs or values are dropped, so an empty read or notification
                        // never reaches the callback or the stored key. Only the two UUIDs below
                        // are acted on.
                        if (!TextUtils.isEmpty(characteristicUUID) && !TextUtils.isEmpty(value)) {
                            switch (characteristicUUID) {
                                case "12340001-0000-1000-8000-a068189dfd22":
                                    if (null != service.callback) {
                                        service.callback.onCharacteristicValue(value);
                                    }
                                    break;
                                case "12340002-0000-1000-8000-a068189dfd22":
                                    service.savePublicKey(value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case MSG_BLE_REQUEST_OPERATION:
                    if (null != data) {
                        // Keys match those written by postOperation. An absent write_value becomes
                        // "" and an absent byte array becomes null; performOperation later picks
                        // between the two using the enable flag.
                        String serviceUUID = data.getString("service_uuid", "");
                        String characteristicUUID = data.getString("characteristic_uuid", "");
                        String descriptorUUID = data.getString("descriptor_uuid", "");
                        int characteristicType = data.getInt("characteristic_type", 0);
                        int characteristicProperty = data.getInt("characteristic_property", 0);
                        boolean enable = data.getBoolean("enable", true);
                        String writeValue = data.getString("write_value", "");
                        byte[] writeValueByteArray = data.containsKey("write_value_byte_array") ? data.getByteArray("write_value_byte_array") : null;
                        // Runs on the handler's thread, so enqueueOperation, performOperation and
                        // processNextOperation never run at the same time as each other.
                        service.enqueueOperation(serviceUUID, characteristicUUID, descriptorUUID, characteristicType, characteristicProperty, enable, writeValue, writeValueByteArray);
                    }
                    break;
                case MSG_BLE_PROCESS_OPERATION:
                    // Posted by requestNextOperation after each read, write or descriptor
                    // completion.
                    service.processNextOperation();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public class LocalBinder extends Binder {
        public void setCallback(BluetoothCallback callback) {
            // Must be called before scans or connects are useful. The connect paths ask this
            // callback for the device list, the current device, the MTU and the UUID lists it
            // monitors.
            BritetraSpaceBluetoothService.this.callback = callback;
        }

        public boolean isBleSupported() {
            return hasBle;
        }

        public Boolean isBluetoothEnabled() {
            // Returns null, rather than false, when there is no adapter, so callers can tell "no
            // Bluetooth" apart from "switched off".
            return (null == bluetoothAdapter) ? null : bluetoothAdapter.isEnabled();
        }

        public void setBluetoothEnabled(boolean enabled) {
            if (null != bluetoothAdapter) {
                if (enabled) {
                    // enable and disable only start the change; the outcome arrives later as
                    // ACTION_STATE_CHANGED through the receiver and the handler.
                    bluetoothAdapter.enable();
                } else {
                    bluetoothAdapter.disable();
                }
            }
        }

        public Boolean isDiscovering() {
            return (null == bluetoothAdapter) ? null : bluetoothAdapter.isDiscovering();
        }

        public void setDiscovery(boolean discovery) {
            if (null != bluetoothAdapter) {
                if (discovery) {
                    // Classic discovery. Found devices reach the callback only on the classic
                    // path, because the receiver registers ACTION_FOUND only when hasBle is false.
                    bluetoothAdapter.startDiscovery();
                } else {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }

        public Set<BluetoothDevice> getBondedDevices() {
            return (null == bluetoothAdapter) ? null : bluetoothAdapter.getBondedDevices();
        }

        public void connectDevice(BluetoothDevice device) {
            // Works without GATT: an RFCOMM socket probe on a worker thread, whose outcome is
            // shown as a Toast.
            probeSocketConnection(device);
        }

        public boolean startScanAll() {
            boolean success = false;
            if (null != bluetoothAdapter) {
                // getBluetoothLeScanner gives null while the adapter is off; in that case nothing
                // starts and false is returned. True only means startScan was called.
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    leScanner.startScan(scanCallback);
                    success = true;
                }
            }
            return success;
        }

        public boolean startScanByAddress(String deviceAddress) {
            boolean success = false;
            // A null address falls back to an unfiltered scan.
            if (null == deviceAddress) {
                success = startScanAll();
            } else {
                List<String> deviceAddressList = new ArrayList<>();
                deviceAddressList.add(deviceAddress);
                success = startScanByAddresses(deviceAddressList);
            }
            return success;
        }

        public boolean startScanByAddresses(List<String> deviceAddressList) {
            boolean success = false;
            // A null list scans everything. Null entries are skipped, and the platform reports a
            // result that matches any one filter. An empty or all-null list still calls startScan,
            // with an empty filter list.
            if (null == deviceAddressList) {
                success = startScanAll();
            } else if (null != bluetoothAdapter) {
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    List<ScanFilter> filters = new ArrayList<>();
                    for (String deviceAddress : deviceAddressList) {
                        if (null != deviceAddress) {
                            filters.add(new ScanFilter.Builder().setDeviceAddress(deviceAddress).build());
                        }
                    }
                    leScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
                    success = true;
                }
            }
            return success;
        }

        public boolean startScanByName(String deviceName) {
            boolean success = false;
            // A null name falls back to an unfiltered scan; otherwise the name is wrapped in a
            // one-element list.
            if (null == deviceName) {
                success = startScanAll();
            } else {
                List<String> deviceNameList = new ArrayList<>();
                deviceNameList.add(deviceName);
                success = startScanByNames(deviceNameList);
            }
            return success;
        }

        public boolean startScanByNames(List<String> deviceNameList) {
            boolean success = false;
            // Same rules as the address variant: null list scans everything, null names are
            // skipped, and a result matching any filter is reported.
            if (null == deviceNameList) {
                success = startScanAll();
            } else if (null != bluetoothAdapter) {
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    List<ScanFilter> filters = new ArrayList<>();
                    for (String deviceName : deviceNameList) {
                        if (null != deviceName) {
                            filters.add(new ScanFilter.Builder().setDeviceName(deviceName).build());
                        }
                    }
                    leScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
                    success = true;
                }
            }
            return success;
        }

        public boolean startScanByService(UUID serviceUUID) {
            boolean success = false;
            // A null UUID falls back to an unfiltered scan.
            if (null == serviceUUID) {
                success = startScanAll();
            } else {
                List<UUID> serviceUUIDList = new ArrayList<>();
                serviceUUIDList.add(serviceUUID);
                success = startScanByServices(serviceUUIDList);
            }
            return success;
        }

        public boolean startScanByServices(List<UUID> serviceUUIDList) {
            boolean success = false;
            // Each non-null UUID becomes a service UUID filter, and a device advertising any one
            // of them is reported.
            if (null == serviceUUIDList) {
                success = startScanAll();
            } else if (null != bluetoothAdapter) {
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    List<ScanFilter> filters = new ArrayList<>();
                    for (UUID serviceUUID : serviceUUIDList) {
                        if (null != serviceUUID) {
                            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUUID)).build());
                        }
                    }
                    leScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
                    success = true;
                }
            }
            return success;
        }

        public void stopScan() {
            // Only LE scans are stopped here; classic discovery is stopped through
            // setDiscovery(false).
            if (hasBle) {
                if (null == leScanner) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (null != leScanner) {
                    leScanner.stopScan(scanCallback);
                }
            }
        }

        public void stopScanDelayed() {
            // Stops scanning, then schedules a connect to the callback's current device 2000 ms
            // later, with arg2=0. Earlier pending connects are removed first, so only the newest
            // one fires.
            if (null != bluetoothAdapter) {
                if (hasBle) {
                    if (null == leScanner) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (null != leScanner) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
            if (null != handler) {
                while (handler.hasMessages(MSG_BLE_CONNECT_DEVICE_DELAY)) {
                    handler.removeMessages(MSG_BLE_CONNECT_DEVICE_DELAY);
                }
                Message msg = handler.obtainMessage(MSG_BLE_CONNECT_DEVICE_DELAY, 0, 0);
                handler.sendMessageDelayed(msg, 2000);
            }
        }

        public void connectAtPosition(int position) {
            // Stops the active search on whichever path is in use before scheduling. The connect
            // runs 2000 ms later through connectDeviceAt, with the index in arg1 and arg2=1.
            if (null != bluetoothAdapter) {
                if (hasBle) {
                    if (null == leScanner) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (null != leScanner) {
                        leScanner.stopScan(scanCallback);
                    }
                } else {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
            if (null != handler) {
                while (handler.hasMessages(MSG_BLE_CONNECT_DEVICE_DELAY)) {
                    handler.removeMessages(MSG_BLE_CONNECT_DEVICE_DELAY);
                }
                Message msg = handler.obtainMessage(MSG_BLE_CONNECT_DEVICE_DELAY, position, 1);
                handler.sendMessageDelayed(msg, 2000);
            }
        }

        public boolean readCharacteristic(String service, String characteristic) {
            boolean transmitted = false;
            // UUID.fromString throws IllegalArgumentException on a malformed string. A true result
            // means the read was posted to the queue; the value itself arrives later in
            // onCharacteristicRead.
            if (null != currentGatt && null != service && null != characteristic) {
                BluetoothGattService gattService = currentGatt.getService(UUID.fromString(service));
                if (null != gattService) {
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
                    if (null != gattCharacteristic && (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        transmitted = true;
                        // operation type 2: read
                        postOperation(gattService.getUuid().toString(), gattCharacteristic.getUuid().toString(), "", BluetoothGattCharacteristic.PROPERTY_READ, gattCharacteristic.getProperties(), true, "", null);
                    }
                }
            }
            return transmitted;
        }

        public boolean writeCharacteristic(String service, String characteristic, byte[] value, boolean withResponse) {
            boolean transmitted = false;
            if (null != currentGatt && null != service && null != characteristic) {
                BluetoothGattService gattService = currentGatt.getService(UUID.fromString(service));
                if (null != gattService) {
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
                    // Either write property is enough. withResponse alone picks the write type,
                    // and the bytes travel in the byte array with enable=true, which is what makes
                    // performOperation use the array.
                    if (null != gattCharacteristic && ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)) {
                        transmitted = true;
                        // operation type 8: write with response, 4: write without response
                        postOperation(gattService.getUuid().toString(), gattCharacteristic.getUuid().toString(), "", (withResponse ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE), gattCharacteristic.getProperties(), true, null, value);
                    }
                }
            }
            return transmitted;
        }

        public boolean setNotification(String service, String characteristic, boolean enable) {
            // A disable request reports onNotificationStopped immediately, before any check below,
            // so the report is made even if the characteristic cannot be found.
            if (!enable) {
                notificationEnabling = false;
                if (null != callback) {
                    callback.onNotificationStopped();
                }
            }
            boolean transmitted = false;
            if (null != currentGatt && null != service && null != characteristic) {
                BluetoothGattService gattService = currentGatt.getService(UUID.fromString(service));
                if (null != gattService) {
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
                    if (null != gattCharacteristic && (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // Local registration comes first. If it fails while enabling, the client
                        // is told notifications stopped and nothing is queued.
                        if (currentGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
                            if (enable) {
                                notificationEnabling = true;
                            }
                            List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
                            if (null != descriptorList) {
                                // True as soon as the characteristic has a descriptor list, even
                                // if none of its descriptors matches CLIENT_CONFIGURATION and so
                                // nothing is queued.
                                transmitted = true;
                                // The characteristic's client configuration descriptor gets a
                                // queued write with the notification value; other descriptors
                                // are left alone.
                                for (BluetoothGattDescriptor descriptor : descriptorList) {
                                    if (null != descriptor && CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
                                        // operation type 16: notification descriptor write
                                        postOperation(gattService.getUuid().toString(), gattCharacteristic.getUuid().toString(), descriptor.getUuid().toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, gattCharacteristic.getProperties(), enable, "", null);
                                    }
                                }
                            }
                        } else if (enable && null != callback) {
                            callback.onNotificationStopped();
                        }
                    }
                }
            }
            return transmitted;
        }

        public void disconnectDevice() {
            if (null != handler) {
                // Cancels pending delayed connects so the device is not reconnected after being
                // dropped.
                while (handler.hasMessages(MSG_BLE_CONNECT_DEVICE_DELAY)) {
                    handler.removeMessages(MSG_BLE_CONNECT_DEVICE_DELAY);
                }
            }
            if (hasBle) {
                if (null != callback) {
                    // Only requests the disconnect; the client is closed and removed from
                    // gattByDevice later, when onConnectionStateChange reports STATE_DISCONNECTED.
                    disconnectGatt(callback.getCurrentDevice());
                }
            }
        }
    }

    /**
     * Runs on the main thread for each registered broadcast and only repackages it as a handler
     * message. The bond and connection extras go into arg1 and arg2, with -1 when an extra is
     * missing.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    Message msg = null;
                    BluetoothDevice device;
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                                if (null != handler) {
                                    msg = handler.obtainMessage(MSG_BLE_ADAPTER_STATE_CHANGED, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1), intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1));
                                    handler.sendMessage(msg);
                                }
                            }
                            break;
                        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            if (null != handler) {
                                msg = handler.obtainMessage(MSG_BLE_ADAPTER_DISCOVERY_CHANGED, action);
                                handler.sendMessage(msg);
                            }
                            break;
                        case BluetoothDevice.ACTION_FOUND:
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Bonded devices are not reported from discovery; getBondedDevices
                            // covers them. arg1 is 1 so the handler reports a found device.
                            if (null != device && device.getBondState() != BluetoothDevice.BOND_BONDED && null != handler) {
                                msg = handler.obtainMessage(MSG_BLE_ADAPTER_SCAN_DEVICE, 1, 0);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("bluetooth_device", device);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                            break;
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (null != device && intent.hasExtra(BluetoothDevice.EXTRA_BOND_STATE)) {
                                if (null != handler) {
                                    msg = handler.obtainMessage(MSG_BLE_ADAPTER_BOND_STATE_CHANGED, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1), intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1));
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bluetooth_device", device);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }
                            break;
                        case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (null != device && intent.hasExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE)) {
                                if (null != handler) {
                                    // arg1 is the new connection state and arg2 the previous one,
                                    // taken from the adapter connection broadcast.
                                    msg = handler.obtainMessage(MSG_BLE_ADAPTER_CONNECTION_STATE_CHANGED, intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1), intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1));
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bluetooth_device", device);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void probeSocketConnection(BluetoothDevice device) {
        if (null != device) {
            // getUuids returns the service UUIDs cached for the device, or null if none are known;
            // duplicates and nulls are skipped.
            ParcelUuid[] uuids = device.getUuids();
            List<String> uuidList = new ArrayList<>();
            if (null != uuids) {
                for (ParcelUuid uuid : uuids) {
                    if (null != uuid) {
                        String uuidValue = uuid.toString();
                        if (!uuidList.contains(uuidValue)) {
                            uuidList.add(uuidValue);
                        }
                    }
                }
            }
            String standardUUID = "00001101-0000-1000-8000-00805f9b34fb";
            // A fixed RFCOMM UUID is appended if it is not already present, so at least one UUID
            // is always tried even when the device reports none.
            if (!uuidList.contains(standardUUID)) {
                uuidList.add(standardUUID);
            }

            try {
                // Socket creation and connect block, so the attempts run on the pool thread.
                // Results come back to the handler as MSG_BLE_ADAPTER_SOCKET_CONNECTION_RESULT.
                ThreadPoolManager.getInstance().execute(() -> {
                    // -1 until an attempt changes it. It is not reset between UUIDs: if the first
                    // UUID gives an already-connected socket (0) and the next one fails, the final
                    // report is 0.
                    int result = -1;
                    for (String uuidString : uuidList) {
                        if (null != uuidString) {
                            UUID uuid = null;
                            try {
                                uuid = UUID.fromString(uuidString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (null != uuid) {
                                // The socket is closed whether or not the connect succeeds.
                                try (BluetoothSocket bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)) {
                                    if (null != bluetoothSocket) {
                                        if (bluetoothSocket.isConnected()) {
                                            result = 0;
                                        } else {
                                            bluetoothSocket.connect();
                                            result = 1;
                                            if (null != handler) {
                                                Message msg = handler.obtainMessage(MSG_BLE_ADAPTER_SOCKET_CONNECTION_RESULT, 1, 0);
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Stops at the first successful connect, which has already posted its
                        // success message, so the message after the loop is sent only for 0 or -1.
                        // Example: with UUIDs [A, F], A throws IOException and F connects, so
                        // result is 1, the success Toast is shown once and the loop ends.
                        if (result > 0) {
                            break;
                        }
                    }
                    if (result <= 0) {
                        if (null != handler) {
                            Message msg = handler.obtainMessage(MSG_BLE_ADAPTER_SOCKET_CONNECTION_RESULT, result, 0);
                            handler.sendMessage(msg);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    private void onAdapterStateChanged(int state) {
        if (null != bluetoothAdapter) {
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    if (hasBle) {
                        // The LE scanner belongs to the adapter state, so it is fetched again when
                        // the adapter turns on and dropped when it turns off; the startScan
                        // methods then fetch it again on demand.
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    leScanner = null;
                    break;
                default:
                    break;
            }
        }
    }

    private void connectCurrentDevice() {
        if (null != callback) {
            // Reached from the delayed connect message with arg2=0. The device comes from the
            // callback at the moment the message fires, not at the moment it was scheduled.
            BluetoothDevice currentDevice = callback.getCurrentDevice();
            if (null != currentDevice) {
                connectOrDelay(currentDevice);
            }
        }
    }

    private void connectDeviceAt(int index) {
        if (null != callback) {
            List<BluetoothDevice> devices = callback.getDeviceList();
            // Indexes at or beyond the list size are ignored, so a list that shrank during the
            // 2000 ms delay does not fail.
            if (null != devices && devices.size() > index) {
                connectOrDelay(devices.get(index));
            }
        }
    }

    /**
     * Allows one GATT link at a time. If any client is still tracked, every one of them is asked
     * to disconnect and the connect is retried after 2000 ms.
     */
    private void connectOrDelay(BluetoothDevice device) {
        if (null != device) {
            int count = 0;
            if (null != gattByDevice) {
                Set<Map.Entry<BluetoothDevice, BluetoothGatt>> entrySet = gattByDevice.entrySet();
                for (Map.Entry<BluetoothDevice, BluetoothGatt> gattEntry : entrySet) {
                    if (null != gattEntry) {
                        BluetoothDevice bluetoothDevice = gattEntry.getKey();
                        BluetoothGatt bluetoothGatt = gattEntry.getValue();
                        if (null != bluetoothDevice && null != bluetoothGatt) {
                            // Counts tracked clients. Entries leave the map only when closeGatt
                            // runs on STATE_DISCONNECTED, so the count stays above zero until the
                            // disconnects have completed.
                            count++;
                            disconnectGatt(bluetoothDevice);
                        }
                    }
                }
            }
            if (count == 0) {
                connectGatt(device);
            } else {
                if (null != handler) {
                    while (handler.hasMessages(MSG_BLE_CONNECT_DEVICE_DELAY)) {
                        handler.removeMessages(MSG_BLE_CONNECT_DEVICE_DELAY);
                    }
                    // The retry uses arg2=0, so it connects the callback's current device, not the
                    // device passed in. Example: device X is connected and connectAtPosition(2)
                    // runs; count=1, so X is disconnected and 2 s later connectCurrentDevice runs.
                    // It connects once X's entry is gone; otherwise it waits another 2 s.
                    Message msg = handler.obtainMessage(MSG_BLE_CONNECT_DEVICE_DELAY, 0, 0);
                    handler.sendMessageDelayed(msg, 2000);
                }
            }
        }
    }

    private void connectGatt(BluetoothDevice device) {
        if (null != device && hasBle) {
            // A new callback object per connection. Its methods run on the thread that delivers
            // GATT events; notifications to the client happen there directly, while queue and
            // result work is posted to the handler.
            BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(gatt, txPhy, rxPhy, status);
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    LogUtil.debug(TAG, "state change, status: " + status + ", state:" + newState);
                    if (null != callback) {
                        // Reported before any handling, for every state, including CONNECTING and
                        // DISCONNECTING.
                        callback.onGattConnectionStateChange(newState);
                    }
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            if (null != gatt) {
                                // Services must be discovered before getService can find anything,
                                // so binder requests and queued operations do nothing until
                                // onServicesDiscovered has run.
                                gatt.discoverServices();
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Closing here frees the client and removes its map entry, which is
                            // what lets a pending connectOrDelay retry proceed.
                            closeGatt(gatt);
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                        case BluetoothProfile.STATE_DISCONNECTING:
                        default:
                            break;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (null != gatt) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            List<BluetoothGattService> services = gatt.getServices();
                            // Stays null if the stack returns no service list, and the callback
                            // then receives null instead of an empty list. Services with a null
                            // characteristic list are still added, without characteristic infos.
                            List<BluetoothGattServiceInfo> gattServiceInfos = null;
                            if (null != services) {
                                gattServiceInfos = new ArrayList<>();
                                for (BluetoothGattService service : services) {
                                    if (null != service) {
                                        BluetoothGattServiceInfo gattServiceInfo = new BluetoothGattServiceInfo();
                                        String serviceUUID = service.getUuid().toString();
                                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                        List<BluetoothGattCharacteristicInfo> characteristicInfos = null;
                                        if (null != characteristics) {
                                            characteristicInfos = new ArrayList<>();
                                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                                if (null != characteristic) {
                                                    BluetoothGattCharacteristicInfo characteristicInfo = new BluetoothGattCharacteristicInfo();
                                                    String characteristicUUID = characteristic.getUuid().toString();
                                                    int property = characteristic.getProperties();
                                                    LogUtil.debug(TAG, "service uuid: " + serviceUUID + " characteristic uuid: " + characteristicUUID + ", property: " + property);

                                                    characteristicInfo.setCharacteristicUuid(characteristicUUID);
                                                    characteristicInfo.setProperty(property);
                                                    characteristicInfos.add(characteristicInfo);
                                                }
                                            }
                                        }
                                        gattServiceInfo.setServiceUuid(serviceUUID);
                                        if (null != characteristicInfos) {
                                            gattServiceInfo.setCharacteristicInfos(characteristicInfos);
                                        }
                                        gattServiceInfos.add(gattServiceInfo);
                                    }
                                }
                            }
                            if (null != BritetraSpaceBluetoothService.this.callback) {
                                BritetraSpaceBluetoothService.this.callback.onGattServicesDiscovered(gattServiceInfos);
                            }
                            // The MTU is requested only after discovery succeeded. Examples: 0 or
                            // no callback gives 512, 247 stays 247, and 600 gives 512.
                            int newMtu = 0;
                            if (null != callback) {
                                newMtu = callback.getRequestMtu();
                            }
                            // keep the MTU within the range 23..512
                            if (newMtu > 512 || newMtu < 23) {
                                newMtu = 512;
                            }
                            gatt.requestMtu(newMtu);
                        }
                        if (null != callback) {
                            // Reported after the MTU request is sent, for both success and
                            // failure, so the MTU result usually arrives after this.
                            callback.onServicesDiscoverResult((status == BluetoothGatt.GATT_SUCCESS));
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (null != characteristic) {
                        String characteristicUUID = characteristic.getUuid().toString();
                        LogUtil.debug(TAG, "onCharacteristicRead, characteristic uuid: " + characteristicUUID + ", status: " + status);
                        byte[] bytes = characteristic.getValue();
                        // Hex text is built only for the log; each byte is masked to 0..255 and
                        // padded to two digits, so 0x0A becomes "0a" and 0xFF becomes "ff".
                        StringBuilder sb = new StringBuilder();
                        if (null != bytes) {
                            for (byte b : bytes) {
                                String hex = Integer.toHexString(b & 0xff);
                                if (hex.length() == 1) {
                                    sb.append(0);
                                }
                                sb.append(hex);
                            }
                        }
                        String value = StringUtils.bytesToString(bytes, StandardCharsets.UTF_8);
                        // Only successful reads feed the handler's per-UUID handling, such as the
                        // stored key. The callback below still hears failures.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            postCharacteristicResult(characteristicUUID, value);
                        }
                        LogUtil.debug(TAG, "characteristic read result: " + value + ", raw data: " + sb.toString());
                        if (null != callback) {
                            List<String> monitoredServices = callback.getServiceUuidList();
                            List<String> monitoredCharacteristics = callback.getReadUuidList();
                            // Reported only when both the service UUID and the characteristic UUID
                            // are in the callback's monitored lists; the read list is used here.
                            if (null != monitoredServices && monitoredServices.contains(characteristic.getService().getUuid().toString()) && null != monitoredCharacteristics && monitoredCharacteristics.contains(characteristicUUID)) {
                                callback.onCharacteristicReadResult(characteristicUUID, value, bytes, (status == BluetoothGatt.GATT_SUCCESS));
                            }
                        }
                        // Advances the queue whatever the status, because the read is no longer
                        // pending.
                        requestNextOperation();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    if (null != characteristic) {
                        String characteristicUUID = characteristic.getUuid().toString();
                        LogUtil.debug(TAG, "onCharacteristicWrite, characteristic uuid: " + characteristicUUID + ", status: " + status);
                        byte[] bytes = characteristic.getValue();
                        StringBuilder sb = new StringBuilder();
                        if (null != bytes) {
                            for (byte b : bytes) {
                                String hex = Integer.toHexString(b & 0xff);
                                if (hex.length() == 1) {
                                    sb.append(0);
                                }
                                sb.append(hex);
                            }
                        }
                        // Writes are never passed to postCharacteristicResult. The callback is
                        // filtered against its write list instead of its read list.
                        String value = StringUtils.bytesToString(bytes, StandardCharsets.UTF_8);
                        LogUtil.debug(TAG, "characteristic write result: " + value + ", raw data: " + sb.toString());
                        if (null != callback) {
                            List<String> monitoredServices = callback.getServiceUuidList();
                            List<String> monitoredCharacteristics = callback.getWriteUuidList();
                            if (null != monitoredServices && monitoredServices.contains(characteristic.getService().getUuid().toString()) && null != monitoredCharacteristics && monitoredCharacteristics.contains(characteristicUUID)) {
                                callback.onCharacteristicWriteResult(characteristicUUID, value, bytes, (status == BluetoothGatt.GATT_SUCCESS));
                            }
                        }
                        // A completed write, successful or not, frees the link for the next queued
                        // operation.
                        requestNextOperation();
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    if (null != characteristic) {
                        String characteristicUUID = characteristic.getUuid().toString();
                        LogUtil.debug(TAG, "onCharacteristicChanged: " + characteristicUUID);
                        byte[] bytes = characteristic.getValue();
                        StringBuilder sb = new StringBuilder();
                        if (null != bytes) {
                            for (byte b : bytes) {
                                String hex = Integer.toHexString(b & 0xff);
                                if (hex.length() == 1) {
                                    sb.append(0);
                                }
                                sb.append(hex);
                            }
                        }
                        String value = StringUtils.bytesToString(bytes, StandardCharsets.UTF_8);
                        postCharacteristicResult(characteristicUUID, value);
                        LogUtil.debug(TAG, "characteristic change result: " + value + ", raw data: " + sb.toString());
                        if (null != callback) {
                            List<String> monitoredServices = callback.getServiceUuidList();
                            List<String> monitoredCharacteristics = callback.getNotifyUuidList();
                            // Filtered against the callback's notify list.
                            if (null != monitoredServices && monitoredServices.contains(characteristic.getService().getUuid().toString()) && null != monitoredCharacteristics && monitoredCharacteristics.contains(characteristicUUID)) {
                                callback.onCharacteristicChangedResult(characteristicUUID, value, bytes);
                            }
                        }
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    if (null != descriptor) {
                        // Advances the queue before logging; descriptor reads are not queued by
                        // this code, but a completion still moves the queue on.
                        requestNextOperation();
                        LogUtil.debug(TAG, "onDescriptorRead, status: " + status + ", characteristic uuid: " + descriptor.getCharacteristic().getUuid().toString());
                        byte[] value = descriptor.getValue();
                        LogUtil.debug(TAG, "description read result: " + StringUtils.bytesToString(value, StandardCharsets.UTF_8));
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    if (null != descriptor) {
                        // Completes a notification descriptor write queued by setNotification and
                        // lets the next operation start.
                        requestNextOperation();
                        // A failed descriptor write while notifications were being enabled means
                        // they are not active on the remote side, so the client is told they
                        // stopped and the flag is cleared, making the report happen once.
                        if (notificationEnabling && status != BluetoothGatt.GATT_SUCCESS) {
                            notificationEnabling = false;
                            if (null != callback) {
                                callback.onNotificationStopped();
                            }
                        }
                        LogUtil.debug(TAG, "onDescriptorWrite, status: " + status + ", characteristic uuid: " + descriptor.getCharacteristic().getUuid().toString());
                        byte[] value = descriptor.getValue();
                        LogUtil.debug(TAG, "description write result: " + StringUtils.bytesToString(value, StandardCharsets.UTF_8));
                    }
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    LogUtil.debug(TAG, "mtu change: " + mtu + ", status: " + status);
                    boolean success = (status == BluetoothGatt.GATT_SUCCESS);
                    // The callback hears every result, including each failed retry.
                    if (null != callback) {
                        callback.onMtuChangeResult(mtu, success);
                    }
                    // on failure retry with a smaller MTU, down to the minimum of 23
                    if (!success && null != gatt && mtu > 23) {
                        gatt.requestMtu(mtu - 1);
                    }
                }
            };
            // A new connection starts with notifications off, so a descriptor failure is reported
            // only after setNotification enables them again.
            notificationEnabling = false;
            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 on, TRANSPORT_LE forces an LE link for dual-mode devices.
                // autoConnect is false, so this is a direct connect attempt.
                gatt = device.connectGatt(this, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(this, false, bluetoothGattCallback);
            }
            // A connect the platform refuses gives null, which the map does not take.
            if (null != gatt) {
                gattByDevice.put(device, gatt);
            }
            // Replaced even when null, so later binder requests on a refused connect find no
            // client and return false.
            currentGatt = gatt;
        }
    }

    /**
     * Starts one operation on currentGatt, which must be non-null. It returns the stack's answer
     * to starting it, or false when a UUID is empty, the service, characteristic or descriptor is
     * missing, there are no bytes to write, or the type is not one of the four handled.
     */
    private boolean performOperation(GATTDeviceInfo gattDeviceInfo) {
        boolean performOperation = false;
        if (null != gattDeviceInfo) {
            int type = gattDeviceInfo.getCharacteristicType();
            String serviceUUID = gattDeviceInfo.getServiceUUID();
            String characteristicUUID = gattDeviceInfo.getCharacteristicUUID();
            if (!TextUtils.isEmpty(serviceUUID) && !TextUtils.isEmpty(characteristicUUID)) {
                BluetoothGattService gattService = currentGatt.getService(UUID.fromString(serviceUUID));
                if (null != gattService) {
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
                    if (null != gattCharacteristic) {
                        boolean enable = gattDeviceInfo.isEnable();
                        switch (type) {
                            // read
                            case BluetoothGattCharacteristic.PROPERTY_READ:
                                performOperation = currentGatt.readCharacteristic(gattCharacteristic);
                                LogUtil.debug(TAG, "start read characteristic: " + characteristicUUID + ", result: " + performOperation);
                                break;
                            // write without response / write with response
                            case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                            case BluetoothGattCharacteristic.PROPERTY_WRITE:
                                // enable chooses where the bytes come from. writeCharacteristic
                                // sends enable=true, so the byte array is used; with enable=false
                                // the write_value string is converted with UTF-8. A null array
                                // leaves nothing to write, and the operation is reported as not
                                // started.
                                byte[] bytes = enable ? gattDeviceInfo.getWriteValueByteArray() : StringUtils.stringToBytes(gattDeviceInfo.getWriteValue(), StandardCharsets.UTF_8);
                                if (null != bytes) {
                                    gattCharacteristic.setValue(bytes);
                                    // Type 4 writes without a response and type 8 with one.
                                    if (type == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    } else {
                                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    }
                                    performOperation = currentGatt.writeCharacteristic(gattCharacteristic);
                                    LogUtil.debug(TAG, "start write characteristic: " + characteristicUUID + ", result: " + performOperation);
                                }
                                break;
                            // notification descriptor write
                            case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                                String descriptorUUID = gattDeviceInfo.getDescriptorUUID();
                                // The descriptor UUID comes from setNotification, which queues the
                                // write for the characteristic's client configuration descriptor.
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(descriptorUUID));
                                if (null != descriptor) {
                                    // The enable flag from the request chooses the value written,
                                    // so one queued operation both enables and disables
                                    // notifications.
                                    descriptor.setValue(gattDeviceInfo.isEnable() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    performOperation = currentGatt.writeDescriptor(descriptor);
                                }
                                if (enable) {
                                    LogUtil.debug(TAG, "start notify characteristic: " + characteristicUUID + ", description: " + descriptorUUID + ", result: " + performOperation);
                                } else {
                                    LogUtil.debug(TAG, "stop notify characteristic: " + characteristicUUID + ", description: " + descriptorUUID + ", result: " + performOperation);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return performOperation;
    }

    private void processNextOperation() {
        // Accounts for the operation whose completion triggered this call.
        pendingCount = Math.max(pendingCount - 1, 0);
        // Stops when a queued operation starts, the queue is empty, or there is no client.
        // Operations the stack refuses again are dropped, not re-queued. Example: count 3 and
        // queue [r1, w1]; after a completion the count is 2; if r1 is refused the count is 1 and
        // w1 starts.
        while (null != currentGatt) {
            if (null != operationQueue && operationQueue.size() > 0) {
                GATTDeviceInfo gattDeviceInfo = operationQueue.poll();
                if (performOperation(gattDeviceInfo)) {
                    break;
                }
                pendingCount = Math.max(pendingCount - 1, 0);
            } else {
                break;
            }
        }
    }

    /**
     * Moves the request from the binder caller onto the handler's thread. A null writeValue is
     * left out of the Bundle, so it is read back as "".
     */
    private void postOperation(String serviceUUID, String characteristicUUID, String descriptorUUID, int characteristicType, int characteristicProperty, boolean enable, String writeValue, byte[] writeValueByteArray) {
        if (null != handler) {
            Message msg = handler.obtainMessage(MSG_BLE_REQUEST_OPERATION);
            Bundle bundle = new Bundle();
            bundle.putString("service_uuid", serviceUUID);
            bundle.putString("characteristic_uuid", characteristicUUID);
            bundle.putString("descriptor_uuid", descriptorUUID);
            bundle.putInt("characteristic_type", characteristicType);
            bundle.putInt("characteristic_property", characteristicProperty);
            bundle.putBoolean("enable", enable);
            if (null != writeValue) {
                bundle.putString("write_value", writeValue);
            }
            if (null != writeValueByteArray) {
                bundle.putByteArray("write_value_byte_array", writeValueByteArray);
            }
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    private void enqueueOperation(String serviceUUID, String characteristicUUID, String descriptorUUID, int characteristicType, int characteristicProperty, boolean enable, String writeValue, byte[] writeValueByteArray) {
        GATTDeviceInfo gattDeviceInfo = new GATTDeviceInfo();
        gattDeviceInfo.setServiceUUID(serviceUUID);
        gattDeviceInfo.setCharacteristicUUID(characteristicUUID);
        gattDeviceInfo.setDescriptorUUID(descriptorUUID);
        gattDeviceInfo.setCharacteristicType(characteristicType);
        gattDeviceInfo.setCharacteristicProperty(characteristicProperty);
        gattDeviceInfo.setEnable(enable);
        gattDeviceInfo.setWriteValue(writeValue);
        gattDeviceInfo.setWriteValueByteArray(writeValueByteArray);
        // Tries to start immediately, even while something is pending; the stack's refusal is what
        // sends it to the queue.
        boolean perform = performOperation(gattDeviceInfo);
        if (!perform) {
            // A refused operation is kept only if a completion is still expected to run
            // processNextOperation later. With nothing pending it is dropped, since nothing would
            // ever take it from the queue.
            if (pendingCount > 0) {
                if (null != operationQueue) {
                    try {
                        operationQueue.offer(gattDeviceInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Counted when it started or was queued; one dropped while nothing is pending will never
        // complete, so it is not counted. The floor at 0 keeps the count from starting below zero.
        if (perform || pendingCount > 0) {
            pendingCount = Math.max(pendingCount, 0) + 1;
        }
    }

    /**
     * Hands a value read from or notified by the box to the handler, which passes the box's data
     * characteristic to the callback and stores the key characteristic.
     */
    private void postCharacteristicResult(String characteristicUUID, String value) {
        if (null != handler) {
            Message msg = handler.obtainMessage(MSG_BLE_CHARACTERISTIC_RESULT);
            Bundle bundle = new Bundle();
            bundle.putString("characteristic_uuid", characteristicUUID);
            bundle.putString("gatt_value", value);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    private void requestNextOperation() {
        // Posting, rather than calling processNextOperation directly, moves the queue work off the
        // GATT callback thread and onto the handler's thread.
        if (null != handler) {
            handler.sendEmptyMessage(MSG_BLE_PROCESS_OPERATION);
        }
    }

    /**
     * Keeps the text between the first line break and the last line break before the final
     * character. Example: "HEAD\nKEY\nTAIL" gives start 4 and end 8, so "KEY" is stored.
     * "HEAD\nKEY\n" has only one usable break, so start equals end and nothing is stored.
     */
    private void savePublicKey(String value) {
        if (!TextUtils.isEmpty(value)) {
            int length = value.length();
            int firstLineFeed = value.indexOf("\n");
            int firstCarriageReturn = value.indexOf("\r");

            // The last character is excluded from the search, so a trailing break is never used as
            // the end.
            int lastLineFeed = value.substring(0,length -1).lastIndexOf("\n");
            int lastCarriageReturn = value.substring(0,length -1).lastIndexOf("\r");

            int start = length, end = -1;
            if (firstLineFeed >= 0 && firstLineFeed < length) {
                start = firstLineFeed;
            }
            if (firstCarriageReturn >= 0 && firstCarriageReturn < length) {
                start = Math.min(start, firstCarriageReturn);
            }
            if (lastLineFeed >= 0 && lastLineFeed < length) {
                end = lastLineFeed;
            }
            if (lastCarriageReturn >= 0 && lastCarriageReturn < length) {
                end = Math.max(end, lastCarriageReturn);
            }

            // Requires at least one character between the breaks. With no break at all, start
            // stays at length and end at -1, so nothing is stored.
            if ((start + 1) < end) {
                String publicKey = value.substring(start + 1, end);
                LogUtil.debug(TAG, "public key: " + publicKey);
                PreferenceHelper britetraSpaceSharePreferenceHelper = PreferenceHelper.getInstance(getApplicationContext());
                if (null != britetraSpaceSharePreferenceHelper) {
                    // Overwrites the value kept under "box_rsa_512_key" each time the key
                    // characteristic is read or notified with a usable value.
                    britetraSpaceSharePreferenceHelper.setString("box_rsa_512_key", publicKey, false);
                }
            }
        }
    }

    /**
     * Only asks the stack to disconnect. The map entry stays until the STATE_DISCONNECTED callback
     * runs closeGatt, and an untracked device is ignored.
     */
    private void disconnectGatt(BluetoothDevice device) {
        if (null != device) {
            if (null != gattByDevice && gattByDevice.containsKey(device)) {
                BluetoothGatt gatt = gattByDevice.get(device);
                if (null != gatt) {
                    gatt.disconnect();
                }
            }
        }
    }

    /**
     * Removes the map entry before closing, so connectOrDelay no longer counts this device. The
     * map is null after disconnectAll, which is why it is checked.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (null != gatt) {
            BluetoothDevice device = gatt.getDevice();
            if (null != gattByDevice && null != device) {
                try {
                    gattByDevice.remove(device);
                } catch (Exception e) {
                    e.printStackTrace();
                    gattByDevice.put(device, null);
                }
            }
            gatt.close();
        }
    }

    /**
     * Used at service teardown. Each client is disconnected and closed at once, without waiting
     * for STATE_DISCONNECTED callbacks, since closing unregisters the client's callback.
     */
    private void disconnectAll() {
        if (null != gattByDevice) {
            Set<Map.Entry<BluetoothDevice, BluetoothGatt>> entrySet = gattByDevice.entrySet();
            for (Map.Entry<BluetoothDevice, BluetoothGatt> entry : entrySet) {
                if (null != entry) {
                    BluetoothGatt value = entry.getValue();
                    if (null != value) {
                        value.disconnect();
                        value.close();
                    }
                }
            }
            // Clears the operation target and drops the map, so later binder requests find no
            // client and return false.
            currentGatt = null;
            gattByDevice.clear();
            gattByDevice = null;
        }
    }
}
