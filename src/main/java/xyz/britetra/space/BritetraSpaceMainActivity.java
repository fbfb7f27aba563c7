/*
 * Binds BritetraSpaceService, registers this screen as its callback once a binder arrives, asks
 * for runtime permissions, and only then inflates the main layout and computes a screen scale
 * factor that is stored in ScreenUtil. A duplicate launch finishes in handleIntent before any of
 * this starts. The ActivityHandler messages drive binding: message 0 calls bindService, and
 * message 1 polls until onServiceConnected has stored the binder. The permission result either
 * shows the UI or finishes the screen. onDestroy undoes the callback, the binding and any pending
 * messages, and the two buttons open the settings and Bluetooth screens.
 */
package xyz.britetra.space;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.callback.SpaceCallback;
import xyz.britetra.space.util.ScreenUtil;
import xyz.britetra.space.util.VersionUtils;

/**
 * Entry screen. It binds BritetraSpaceService, registers itself as the service callback and asks for
 * runtime permissions before showing its two start buttons.
 */
public class BritetraSpaceMainActivity extends BritetraSpaceBaseActivity implements View.OnClickListener, SpaceCallback {
    private final static String TAG = BritetraSpaceMainActivity.class.getSimpleName();

    /**
     * Holds the activity weakly, so that delayed messages still queued cannot keep a destroyed
     * activity alive. Message 0 tries bindService and retries every 2000 ms until the call is
     * accepted. Message 1 checks every 1000 ms until the binder is present, then registers the
     * callback once.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<BritetraSpaceMainActivity> activityRef;

        public ActivityHandler(BritetraSpaceMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Once the activity has been collected, any message falls through to the default
            // handling and schedules nothing more.
            BritetraSpaceMainActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 0:
                    // An accepted bind does not deliver the binder yet; it comes later through
                    // onServiceConnected, so control moves on to the polling message.
                    if (activity.bindAppService()) {
                        sendEmptyMessage(1);
                    } else {
                        sendEmptyMessageDelayed(0, 2000);
                    }
                    break;
                case 1:
                    if (activity.service == null) {
                        sendEmptyMessageDelayed(1, 1000);
                        break;
                    }
                    // Register this activity with the bound service.
                    activity.service.registerCallback(activity);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Stays null when onCreate returns early from handleIntent, and is cleared in onDestroy, so
     * the connection callback checks it before posting.
     */
    private ActivityHandler handler;

    private ServiceConnection serviceConnection;
    private BritetraSpaceService.ServiceBinder service;
    /**
     * Set to true as soon as bindService accepts the request, even before a binder is received.
     * onDestroy relies on it to decide whether unbindService is needed.
     */
    private boolean serviceBound;

    /**
     * Makes showMainUi run only once, even if both onCreate and the permission result reach it,
     * and tells onStart whether there are views to refresh.
     */
    private boolean mainUiShown = false;

    private Button appStartButton;
    private Button webStartButton;

    public BritetraSpaceMainActivity() {
        super();

        // Created in the constructor so that the same instance passed to bindService exists before
        // the first bind and can later be passed to unbindService.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of any other type is ignored and service stays null, so message 1 keeps
                // polling every second.
                if (service instanceof BritetraSpaceService.ServiceBinder) {
                    BritetraSpaceMainActivity.this.service = (BritetraSpaceService.ServiceBinder) service;
                    serviceBound = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays until unbindService, so serviceBound is left as it is.
                service = null;
                // After a disconnect a new bind attempt is queued in 2000 ms. That attempt then
                // runs the same bind and poll sequence and registers the callback again.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
            }
        };
    }

    @Override
    protected void onLayoutRefresh(boolean calledByDataChange) {
        if (appStartButton != null) {
            // Text size is given in pixels as 14 times the stored scale; for a scale of 2.88 this
            // is 40.32 px.
            appStartButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * ScreenUtil.getDensity());
            appStartButton.setText(R.string.mobile_exhibit);
        }

        if (webStartButton != null) {
            webStartButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * ScreenUtil.getDensity());
            webStartButton.setText(R.string.web_exhibit);
        }
    }

    /**
     * The order matters: the layout must be set before findViewById in bindViews, and init must
     * store the scale before onLayoutRefresh reads it.
     */
    private void showMainUi() {
        if (!mainUiShown) {
            mainUiShown = true;
            setContentView(R.layout.britetra_space_main);
            // Measure the screen and compute the layout scale.
            init();
            // Gather views.
            bindViews();
            // Set event listeners.
            setListeners();
            // Refresh UI.
            onLayoutRefresh(false);
        }
    }

    private void init() {
        final int[] resolution = new int[2];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // On Android R and later the activity's own display is used when available, otherwise the
        // default display of the window manager. getRealMetrics reports the full panel, system
        // bars included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getDisplay() != null) {
            getDisplay().getRealMetrics(displayMetrics);
        } else {
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        resolution[0] = displayMetrics.widthPixels;
        resolution[1] = displayMetrics.heightPixels;

        int widthPixels = resolution[0];
        int heightPixels = resolution[1];

        // A non-positive size is not stored, so ScreenUtil keeps whatever value it held before.
        if (widthPixels > 0) {
            ScreenUtil.setScreenWidth(widthPixels);
        }
        if (heightPixels > 0) {
            ScreenUtil.setScreenHeight(heightPixels);
        }

        int statusBarHeight = 0;
        int navigationBarHeight = 0;
        try {
            int tempResId = 0;
            // The system dimension is looked up by name; an id of 0 or an exception leaves the
            // height at 0.
            tempResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (tempResId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(tempResId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int tempResId = 0;
            tempResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (tempResId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(tempResId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (statusBarHeight >= 0) {
            ScreenUtil.setStatusBarHeight(statusBarHeight);
        }
        if (navigationBarHeight >= 0) {
            ScreenUtil.setNavigationBarHeight(navigationBarHeight);
        }

        // The stored status bar height and the local navigation bar height are subtracted and the
        // result is clamped at 0. For 1080 x 2400 with 63 and 126 px bars: 2400 - 63 - 126 = 2211.
        int usableHeight = heightPixels - ScreenUtil.getStatusBarHeight() - navigationBarHeight;
        if (usableHeight < 0) {
            usableHeight = 0;
        }

        // Scale relative to a 375 x 734 design size.
        float widthDensity = -1.0f;
        float heightDensity = -1.0f;
        float density  = -1.0f;
        // Continuing the example: 1080 / 375 = 2.88 and 2211 / 734 ≈ 3.01, so the smaller value,
        // 2.88, is used and the design fits both axes. If only one ratio is valid it is used
        // alone; if neither is, the scale is 1.0.
        if (widthPixels > 0) {
            widthDensity = 1.0f * widthPixels / 375;
        }
        if (usableHeight > 0) {
            heightDensity = 1.0f * usableHeight / 734;
        }
        if (widthDensity > 0.0f && heightDensity > 0.0f) {
            density = Math.min(widthDensity, heightDensity);
        } else if (widthDensity > 0.0f || heightDensity > 0.0f) {
            density = Math.max(widthDensity, heightDensity);
        } else {
            density = 1.0f;
        }
        ScreenUtil.setDensity(density);
    }

    private void bindViews() {
        appStartButton = findViewById(R.id.britetra_app_start);
        webStartButton = findViewById(R.id.britetra_web_start);
    }

    private void setListeners() {
        appStartButton.setOnClickListener(this);
        webStartButton.setOnClickListener(this);
    }

    /**
     * A screen that is not the task root and gets a null intent, one with no action or an
     * ACTION_MAIN intent, finishes itself and returns false. Intents with any other action are
     * accepted.
     */
    private boolean handleIntent(Intent originalIntent) {
        boolean result = true;

        if (!isTaskRoot()) {
            if (originalIntent == null || TextUtils.isEmpty(originalIntent.getAction()) ||
                    originalIntent.getAction().equals(Intent.ACTION_MAIN)) {
                result = false;
                finish();
            }
        }

        return result;
    }

    private boolean bindAppService() {
        Intent intent = new Intent(BritetraSpaceMainActivity.this, BritetraSpaceService.class);
        // The return value only says whether the system accepted the bind request; the binder
        // itself arrives asynchronously.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceBound;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle intent.
        if (!handleIntent(getIntent())) {
            // Returning here leaves handler null and serviceBound false, so onDestroy does nothing
            // for this finished instance.
            return;
        }

        handler = new ActivityHandler(this);
        serviceBound = false;
        handler.sendEmptyMessage(0);

        // Requested permissions.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);

        // Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            permissions.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        // Android 9.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }

        // On Android R and later, without all-files access, the system settings screen is opened
        // with request code 5. The permission request below still runs right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, 5);
            }
        }

        // If this returns true, the UI is shown at once. Otherwise the UI waits for
        // onRequestPermissionsResult with the request code 1 passed here.
        if (!VersionUtils.checkAndRequestPermissions(this, permissions.toArray(new String[0]), 1)) {
            return;
        } else {
            showMainUi();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handle intent.
        if (!handleIntent(intent)) {
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Texts are taken from resources again on each start, so a language changed on another
        // screen shows up when the user comes back.
        if (mainUiShown) {
            onLayoutRefresh(false);
        }
    }

    @Override
    protected void onDestroy() {
        mainUiShown = false;

        // The callback is unregistered before unbinding. A bind that bindService accepted is
        // undone whether or not a binder was received.
        if (serviceBound) {
            // The callback is removed while the binder is still valid, before the connection is
            // released.
            if (service != null) {
                service.unregisterCallback();
            }

            // unbindService can throw if the connection is no longer registered; the exception is
            // printed and the cleanup continues.
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                service = null;
            }

            serviceBound = false;
        }

        if (handler != null) {
            // Drops any pending bind or poll messages so that none of them runs after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                boolean deny = false;
                // The shorter array sets the bound. A request with empty arrays produces no
                // denials and leads to showMainUi.
                int count = Math.min(permissions.length, grantResults.length);
                List<String> denyPermissionList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String permission = permissions[i];
                    boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (permission != null && !granted) {
                        int index = -1;
                        // Each permission is mapped to a category number; any other permission
                        // keeps -1 and reaches the default branch below.
                        switch (permission) {
                            case Manifest.permission.ACCESS_NETWORK_STATE:
                                index = 1;
                                break;
                            case Manifest.permission.CAMERA:
                                index = 2;
                                break;
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                index = 3;
                                break;
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                index = 4;
                                break;
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                                index = 5;
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                index = 6;
                                break;
                            case Manifest.permission.BLUETOOTH:
                                index = 7;
                                break;
                            case Manifest.permission.BLUETOOTH_ADMIN:
                                index = 8;
                                break;
                            case Manifest.permission.INTERNET:
                                index = 0;
                                break;
                            default:
                                break;
                        }

                        // These permissions are needed currently.
                        switch (index) {
                            case 0:
                            case 1:
                                deny = true;
                                denyPermissionList.add(permission);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                break;
                            default:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        && permission.equals(Manifest.permission.ACCESS_NOTIFICATION_POLICY)) {
                                    deny = true;
                                    denyPermissionList.add(permission);
                                }
                                break;
                        }
                    }
                }

                if (deny) {
                    // If any blocked permission returns false for
                    // shouldShowRequestPermissionRationale, the system will no longer prompt for
                    // it, so the long toast with the settings hint is shown. In every denial case
                    // the screen finishes.
                    boolean showRational = false;
                    for (String denyPermission : denyPermissionList) {
                        if (denyPermission != null &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(this, denyPermission)) {
                            showRational = true;
                            break;
                        }
                    }
                    if (showRational) {
                        Toast.makeText(this, R.string.permission_deny_setting_hint, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.permission_deny_open_failed, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    showMainUi();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Both targets are started on top of this screen, which stays in the back stack.
        switch (view.getId()) {
            case R.id.britetra_app_start:
                Intent appIntent = new Intent(BritetraSpaceMainActivity.this, BritetraSpaceSettingsActivity.class);
                startActivity(appIntent);
                break;
            case R.id.britetra_web_start:
                Intent webIntent = new Intent(BritetraSpaceMainActivity.this, BritetraSpaceBluetoothActivity.class);
                startActivity(webIntent);
                break;
            default:
                break;
        }
    }
}
