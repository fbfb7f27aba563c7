// Stand-in for the box's radios under Robolectric (its Bluetooth LE side and its LAN announcement), used by tests and the start command; not app code.
package xyz.britetra.space.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the box's radios (not app code), backed by the box a BoxServer keeps. Its Bluetooth
 * LE side advertises the box service and plays the GATT peripheral: the key characteristic reads
 * the box's public key as PEM, the data characteristic (with a client configuration and a
 * read-only user description descriptor) reads the box's details and takes requests
 * as pages {data_type, page_num, total_page_num, data}, answering each whole request with pages
 * notified on the same characteristic. Its LAN side answers the phone's NSD discovery and
 * resolution of "_britetra._tcp" with the server's address.
 */
public class BoxDevice {
    public static final UUID SERVICE = UUID.fromString("12340000-0000-1000-8000-a068189dfd22");
    public static final UUID DATA = UUID.fromString("12340001-0000-1000-8000-a068189dfd22");
    public static final UUID KEY = UUID.fromString("12340002-0000-1000-8000-a068189dfd22");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public static final String NSD_TYPE = "_britetra._tcp";

    private final BoxServer server;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic data;
    private int mtu = 23;
    private int requestType;
    private final StringBuilder request = new StringBuilder();

    public BoxDevice(BoxServer server, String address) {
        this.server = server;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(server.getBluetoothInfo().get("boxName").getAsString());
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Starts advertising: scans started later find the box, and so do the scans already running
     * whose filters it matches.
     */
    public void advertise() {
        // The signal strength is fixed at -50 here, while a real scan reports the strength it
        // measures for each received packet.
        ScanResult result = new ScanResult(device, advertisement(), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams params : shadowScanner.getActiveScans()) {
            ScanCallback callback = params.scanCallback();
            List<ScanFilter> filters = params.scanFilters() == null ? Collections.emptyList() : params.scanFilters();
            boolean matches = filters.isEmpty();
            for (ScanFilter filter : filters) {
                matches |= filter.matches(result);
            }
            if (callback != null && matches) {
                // Each matching scan hears this result only once, always as
                // CALLBACK_TYPE_ALL_MATCHES whatever its settings asked for; a real advertiser
                // keeps sending, so running scans would hear it again and again.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * Flags, the box service's 128-bit UUID and the box's name, as the advertising packet carries
     * them.
     */
    private ScanRecord advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        // Nothing holds this packet to the 31 bytes a legacy advertisement can carry: with 3 bytes
        // of flags and 18 for the UUID, any name longer than 8 bytes makes it longer than a real
        // one could be.
        return ScanRecord.parseFromBytes(out.toByteArray());
    }

    /**
     * Answers the phone's NSD discovery of the box's service type, and then its resolution, with
     * the stand-in server's loopback address and port.
     */
    public void announce(Context context) throws IOException {
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(server.getBluetoothInfo().get("boxName").getAsString());
        found.setServiceType(NSD_TYPE);
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(NSD_TYPE)) {
            listener.onServiceFound(found);
        }
        URL url = new URL(server.getUrl());
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(NSD_TYPE);
        resolved.setHost(InetAddress.getByName(url.getHost()));
        resolved.setPort(url.getPort());
        resolved.setAttribute("uuid", server.getBoxUuid());
        resolved.setAttribute("sn", "BT-1");
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    /**
     * A phone opened a GATT connection: the box offers its service and reports the link up once
     * connectGatt has returned.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addDescriptor(new BluetoothGattDescriptor(DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(KEY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        key.setValue("-----BEGIN PUBLIC KEY-----\n" + server.getPublicKey() + "\n-----END PUBLIC KEY-----\n");
        service.addCharacteristic(data);
        service.addCharacteristic(key);
        showInfo();
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(data);
        shadowGatt.setGattCallback(new Peripheral(shadowGatt.getGattCallback()));
        handler.post(gatt::connect);
    }

    private void showInfo() {
        // There is no length check: a real attribute value holds at most 512 bytes, while here all
        // of the box details go into one page however long they are.
        data.setValue(page(1, 1, 1, server.getBluetoothInfo().toString()));
    }

    private static byte[] page(int type, int number, int total, String text) {
        JsonObject page = new JsonObject();
        page.addProperty("data_type", type);
        page.addProperty("page_num", number);
        page.addProperty("total_page_num", total);
        page.addProperty("data", text);
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sits between the phone's GATT client and its callback, so the box sees each write as it
     * lands.
     */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Peripheral(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BoxDevice.this.mtu = mtu;
            phone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            phone.onCharacteristicWrite(gatt, characteristic, status);
            if (DATA.equals(characteristic.getUuid())) {
                handler.post(() -> receive(gatt, new String(written, StandardCharsets.UTF_8)));
            }
        }

        private void receive(BluetoothGatt gatt, String text) {
            JsonObject page = JsonParser.parseString(text).getAsJsonObject();
            int type = page.get("data_type").getAsInt();
            if (page.get("page_num").getAsInt() <= 1 || type != requestType) {
                requestType = type;
                request.setLength(0);
            }
            request.append(page.get("data").getAsString());
            if (page.get("page_num").getAsInt() < page.get("total_page_num").getAsInt()) {
                return;
            }
            String answer;
            try {
                answer = server.bluetooth(type, JsonParser.parseString(request.toString()).getAsJsonObject()).toString();
            } catch (IOException e) {
                JsonObject failed = new JsonObject();
                failed.addProperty("code", 500);
                answer = failed.toString();
            }
            int size = Math.max(mtu - 3 - 80, 16);
            int total = Math.max((answer.length() + size - 1) / size, 1);
            for (int i = 0; i < total; i++) {
                data.setValue(page(type, i + 1, total, answer.substring(i * size, Math.min(answer.length(), (i + 1) * size))));
                // Each page is notified whether or not the phone has turned notifications on
                // through the client configuration descriptor, which a real peripheral waits for.
                // No page is held to the mtu - 3 bytes that one notification can carry.
                phone.onCharacteristicChanged(gatt, data);
            }
            showInfo();
        }
    }
}
