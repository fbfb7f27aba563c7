/*
 * initData picks one of four starting paths from the bluetooth and distribute_network extras. Each
 * later step passes the state gathered in the fields on through intent extras. On the LAN path,
 * discovered services collect in a JSON array until a countdown ends, and the list goes to the
 * device finder for a result. The paired box's address and stored session key then fill the fields
 * used when the password is entered. The shared bridges reached through getInstance are registered
 * here and must be released in onDestroy.
 */
package xyz.britetra.space.ui.bind;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.BritetraFindDeviceActivity;
import xyz.britetra.space.BritetraSpaceBluetoothActivity;
import xyz.britetra.space.BritetraSpaceInitActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.BritetraDevice;
import xyz.britetra.space.bridge.NsdBridge;
import xyz.britetra.space.bridge.WifiConfigBridge;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.presenter.BoxBindPresenter;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Binds a new box. It looks for boxes on the local network through NSD (NsdBridge), lets
 * BritetraFindDeviceActivity pair the chosen one, asks for the box password and hands on to
 * BritetraSpaceInitActivity. "Search over Bluetooth" opens BritetraSpaceBluetoothActivity, which
 * comes back here with the paired box ("bluetooth"); the password then goes to the box over
 * Bluetooth. With distribute_network the box's Wi-Fi is set up through WifiConfigBridge instead.
 * Ends with RESULT_OK once the box is handed to initialisation or joined a network.
 */
public class BindBoxActivity extends AbsActivity<BoxBindPresenter.CountdownView, BoxBindPresenter> implements
        BoxBindPresenter.CountdownView, NsdBridge.NsdCommands, NsdBridge.NsdListener, WifiConfigBridge.WifiConfigListener,
        PasswordLayout.PasswordLayoutListener, View.OnClickListener {
    /**
     * DNS-SD service type searched for on the local network.
     */
    public static final String NSD_TYPE = "_britetra._tcp";
    /**
     * Length of the LAN search countdown; when it reaches zero the search stops and the result is
     * reported.
     */
    private static final int SEARCH_SECONDS = 5;
    private static final int REQUEST_FIND_DEVICE = 1;

    private ImageButton backButton;
    private TextView titleView;
    private TextView hintView;
    private View passwordContainer;
    private PasswordLayout passwordLayout;
    private View wifiContainer;
    private EditText ssidInput;
    private EditText wifiPasswordInput;
    private Button wifiConfirm;
    private Button bluetoothButton;

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * Devices found so far, as JSON objects in the shape passed to BritetraFindDeviceActivity; the
     * whole array is sent when the search ends.
     */
    private final JsonArray devices = new JsonArray();
    private boolean bluetooth;
    private boolean distributeNetwork;
    private String bluetoothAddress;
    private String baseUrl;
    private String boxUuid;
    private String domain;
    private String bleKey;
    private String bleIv;
    private String wifiAddress;
    /**
     * Set only when discovery could not start, to tell a failed search apart from one that found
     * nothing.
     */
    private boolean searchFailed;

    @Override
    public BoxBindPresenter createPresenter() {
        return new BoxBindPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_bind_box);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        hintView = findViewById(R.id.bind_box_hint);
        passwordContainer = findViewById(R.id.bind_box_password_container);
        passwordLayout = findViewById(R.id.bind_box_password);
        wifiContainer = findViewById(R.id.bind_box_wifi_container);
        ssidInput = findViewById(R.id.bind_box_wifi_ssid);
        wifiPasswordInput = findViewById(R.id.bind_box_wifi_password);
        wifiConfirm = findViewById(R.id.bind_box_wifi_confirm);
        bluetoothButton = findViewById(R.id.bind_box_bluetooth);
    }

    @Override
    public void readIntentData() {
        Intent intent = getIntent();
        bluetooth = intent.getBooleanExtra("bluetooth", false);
        distributeNetwork = intent.getBooleanExtra("distribute_network", false);
        bluetoothAddress = intent.getStringExtra("bluetooth_address");
        baseUrl = intent.getStringExtra("base_url");
        boxUuid = intent.getStringExtra("box_uuid");
        domain = intent.getStringExtra("domain");
        bleKey = intent.getStringExtra("ble_key");
        bleIv = intent.getStringExtra("ble_iv");
    }

    @Override
    public void initData() {
        // For example, bluetooth true with distribute_network true shows the Wi-Fi form. bluetooth
        // alone asks for the password, distribute_network alone goes to the Bluetooth screen, and
        // neither starts the LAN search.
        if (bluetooth && distributeNetwork) {
            WifiConfigBridge.getInstance().registerListener(this);
            wifiContainer.setVisibility(View.VISIBLE);
            hintView.setText(R.string.wifi_reading);
            // The listener is registered before the start notice, so a reply the bridge delivers
            // right away is not missed.
            WifiConfigBridge.getInstance().notifyConfigStart();
        } else if (bluetooth) {
            showPassword();
        } else if (distributeNetwork) {
            openBluetooth();
        } else {
            searchLan();
        }
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.bind_device);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        wifiConfirm.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        passwordLayout.setPwdChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.bind_box_bluetooth) {
            stopSearch();
            openBluetooth();
        } else if (v.getId() == R.id.bind_box_wifi_confirm) {
            // Disabled until onConfigFinished so only one Wi-Fi request is in flight at a time.
            // The address sent is the first one from the scan result, or null.
            wifiConfirm.setEnabled(false);
            WifiConfigBridge.getInstance().notifyConfigWifi(ssidInput.getText().toString(), wifiAddress,
                    wifiPasswordInput.getText().toString());
        }
    }

    private void openBluetooth() {
        Intent intent = new Intent(this, BritetraSpaceBluetoothActivity.class);
        intent.putExtra("distribute_network", distributeNetwork);
        if (bluetoothAddress != null) {
            intent.putExtra("bluetooth_address", bluetoothAddress);
        }
        startActivity(intent);
        // This screen finishes right away, so nothing waits here for a result from the Bluetooth
        // screen.
        finish();
    }

    // ---- the local network: NSD finds the boxes, the bridge hands each one here ----

    private void searchLan() {
        hintView.setText(R.string.bind_box_searching);
        bluetoothButton.setVisibility(View.VISIBLE);
        // Found services and the final result are sent out through NsdBridge rather than handled
        // in place, so this screen registers with the bridge first.
        NsdBridge.getInstance().registerCommands(this);
        NsdBridge.getInstance().registerListener(this);
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Clearing the listener keeps stopSearch from stopping a discovery that never
                // started. The failure is then reported as finished and unsuccessful.
                discoveryListener = null;
                searchFailed = true;
                runOnUiThread(() -> NsdBridge.getInstance().notifyNsdResult(false, true));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Each found service is resolved to get its host, port and TXT attributes; a
                // service that fails to resolve is dropped without notice.
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // The hand-off is posted to the UI thread, with 0 as the paired status
                        // stored for the device.
                        runOnUiThread(() -> NsdBridge.getInstance().notifyServiceFound(serviceInfo, 0));
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        nsdManager.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        // Discovery runs until this countdown reaches zero in updateCountdown, or until stopSearch
        // cancels it.
        presenter.startCountdown(SEARCH_SECONDS);
    }

    /**
     * Repeated calls only cancel the countdown again; discovery is stopped once, because the
     * listener is cleared after stopping.
     */
    private void stopSearch() {
        presenter.cancelCountdown();
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo, int paired) {
        // A service without a resolved host has no address to bind to and is skipped.
        if (serviceInfo.getHost() == null) {
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("uuid", attribute(serviceInfo, "uuid"));
        device.addProperty("name", serviceInfo.getServiceName());
        device.addProperty("hostName", serviceInfo.getHost().getHostAddress() + ":" + serviceInfo.getPort());
        device.addProperty("serialNumber", attribute(serviceInfo, "sn"));
        device.addProperty("status", paired);
        // JsonObject equality compares every property. The same box resolved twice with identical
        // fields is added once, but a change in any field, such as the port, adds a second entry.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    private static String attribute(NsdServiceInfo serviceInfo, String key) {
        byte[] value = serviceInfo.getAttributes().get(key);
        // TXT values are raw bytes; a missing key gives null, which addProperty stores as a JSON
        // null.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public void updateCountdown(int seconds) {
        // Only the end of the countdown matters. The search stops and is reported as successful
        // when at least one device was collected.
        if (seconds == 0) {
            stopSearch();
            NsdBridge.getInstance().notifyNsdResult(devices.size() > 0, true);
        }
    }

    @Override
    public void onNsdResult(boolean isSuccess, boolean isFinish) {
        // The whole device list goes to the finder, which pairs one and replies to
        // onActivityResult.
        if (isSuccess) {
            Intent intent = new Intent(this, BritetraFindDeviceActivity.class);
            intent.putExtra("britetra_device", devices.toString());
            startActivityForResult(intent, REQUEST_FIND_DEVICE);
        } else {
            // searchFailed chooses between the failed-search and nothing-found texts. Stopping
            // again here only repeats the countdown cancel if discovery is already stopped.
            stopSearch();
            hintView.setText(searchFailed ? R.string.bind_box_search_failed : R.string.bind_box_none);
        }
    }

    /**
     * A paired box (code 200) asks for its password next; any other code is the bind's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FIND_DEVICE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            hintView.setText(R.string.bind_box_none);
            return;
        }
        // A missing code counts as 400.
        int code = data.getIntExtra("code", 400);
        BritetraDevice device = null;
        try {
            device = new Gson().fromJson(data.getStringExtra("britetra_device"), BritetraDevice.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // For example, code 403 goes to the result screen as 403. Code 200 with an unreadable
        // device goes there as 400, so it is not shown as success.
        if (code != 200 || device == null) {
            Intent intent = new Intent(this, BindResultActivity.class);
            intent.putExtra("bind_type", true);
            intent.putExtra("bind_result", code == 200 ? 400 : code);
            startActivity(intent);
            finish();
            return;
        }
        boxUuid = device.getUuid();
        baseUrl = "http://" + device.getHostName() + "/";
        // On the local network the agent request is sealed with the key of the session pairing gave.
        List<Map<String, String>> rows = BoxDatabase.queryBoxesByField(this, "uuid", boxUuid);
        BritetraBoxToken token = rows == null || rows.isEmpty() ? null
                : new Gson().fromJson(rows.get(0).get("token"), BritetraBoxToken.class);
        // Without a stored row or token, the key and IV keep their values from the intent.
        if (token != null) {
            bleKey = token.getSecretKey();
            bleIv = token.getInitializationVector();
        }
        // Unlike the key, domain is overwritten with null when the box has no stored row.
        domain = rows == null || rows.isEmpty() ? null : rows.get(0).get("domain");
        showPassword();
    }

    private void showPassword() {
        bluetoothButton.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.VISIBLE);
        // The hint shows the wrong-password text whenever this screen was started with a
        // bind_result extra, whatever its value.
        hintView.setText(getIntent().hasExtra("bind_result") ? R.string.bind_box_password_wrong : R.string.bind_box_password_hint);
    }

    @Override
    public void onPasswordInvalid() {
    }

    @Override
    public void onPasswordChange(String psw) {
    }

    @Override
    public void onPasswordComplete(String psw) {
        Intent intent = new Intent(this, BritetraSpaceInitActivity.class);
        intent.putExtra("base_url", baseUrl);
        intent.putExtra("box_uuid", boxUuid);
        // The password is not checked here; BritetraSpaceInitActivity receives it along with a
        // fixed bind_result of 200.
        intent.putExtra("bind_result", 200);
        intent.putExtra("bluetooth", bluetooth);
        intent.putExtra("ble_key", bleKey);
        intent.putExtra("ble_iv", bleIv);
        intent.putExtra("password", psw);
        intent.putExtra("domain", domain);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    // ---- the box's Wi-Fi, over the Bluetooth link BritetraSpaceBluetoothActivity holds ----

    @Override
    public void onWifiScanResult(String ssid, List<String> ipAddresses, boolean isSuccess) {
        runOnUiThread(() -> {
            hintView.setText(isSuccess ? R.string.wifi_choose : R.string.bluetooth_connect_fail_hint);
            ssidInput.setText(ssid);
            // Only the first address is kept and later sent with the Wi-Fi request; an empty or
            // null list gives null.
            wifiAddress = ipAddresses == null || ipAddresses.isEmpty() ? null : ipAddresses.get(0);
        });
    }

    @Override
    public void onConfigResult(boolean isSuccess, Integer code) {
        runOnUiThread(() -> {
            hintView.setText(isSuccess ? R.string.wifi_config_success : R.string.wifi_config_failed);
            // On failure the form stays open, and the user can retry once onConfigFinished
            // re-enables confirm.
            if (isSuccess) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onConfigFinished() {
        runOnUiThread(() -> wifiConfirm.setEnabled(true));
    }

    @Override
    protected void onDestroy() {
        // Stops any running search and countdown, then drops all bridge registrations so no bridge
        // keeps a reference to this destroyed screen.
        stopSearch();
        NsdBridge.getInstance().unregisterCommands();
        NsdBridge.getInstance().unregisterListener();
        WifiConfigBridge.getInstance().unregisterListener();
        super.onDestroy();
    }
}
