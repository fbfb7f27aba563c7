/*
 * Base activity that keeps shared screen metrics up to date and shows a local-network banner. On a
 * configuration change it reads the real display size and the system bar heights, stores them in
 * ScreenUtil, derives a scale factor against a 375x734 design, and then asks the subclass to lay
 * out again through onLayoutRefresh. The broadcast receiver is registered only between onStart and
 * onStop; a LAN broadcast for the active box shows or hides a top banner dialog built in onCreate.
 * The banner is closed on pause and hides itself after five seconds.
 */
package xyz.britetra.space;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.ui.BritetraWebViewActivity;
import xyz.britetra.space.util.ScreenUtil;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.UrlConfig;

public abstract class BritetraSpaceBaseActivity extends AppCompatActivity {
    private Dialog lanDialog;
    private View lanDialogView;
    private BaseReceiver lanReceiver;
    /**
     * Set only by onStart, so onStop unregisters only after a matching registration.
     */
    private boolean receiverRegistered;
    /**
     * One fixed Runnable instance, so that removeCallbacks in showLanDialog cancels the earlier
     * posting; a new lambda on each call would not match it.
     */
    private final Runnable lanDialogTimeout = this::dismissLanDialog;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics currentMetrics = new DisplayMetrics();
        // From API 30 the activity's own display is used, but it can be null, so the window
        // manager's default display is the fallback; getRealMetrics includes the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getDisplay() != null) {
            getDisplay().getRealMetrics(currentMetrics);
        } else {
            getWindowManager().getDefaultDisplay().getRealMetrics(currentMetrics);
        }
        int width = currentMetrics.widthPixels;
        int height = currentMetrics.heightPixels;
        // Only positive sizes are stored, so zero metrics leave the previous values in ScreenUtil.
        if (width > 0) {
            ScreenUtil.setScreenWidth(width);
        }
        if (height > 0) {
            ScreenUtil.setScreenHeight(height);
        }
        int statusBarHeight = 0;
        try {
            // The platform dimension is looked up by name; an id of 0 means it does not exist, and
            // the height stays 0.
            int statusBarResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarResId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarResId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int navigationBarHeight = 0;
        try {
            int navigationBarResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (navigationBarResId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(navigationBarResId);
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
        // Usable height is the real height minus the stored status bar and the navigation bar,
        // never below 0; for example, 2400 - 63 - 126 = 2211.
        height = Math.max(height - ScreenUtil.getStatusBarHeight() - navigationBarHeight, 0);
        float widthRatio = -1.0f;
        float heightRatio = -1.0f;
        float density = 1.0f;
        if (width > 0) {
            //设计稿宽度 375px
            widthRatio = width * 1.0f / 375;
        }
        if (height > 0) {
            //设计稿高度 734px
            heightRatio = height * 1.0f / 734;
        }
        // With both ratios valid, the smaller one wins, e.g. 1080/375 = 2.88 beats 2211/734 ≈
        // 3.01. With one valid, max picks it over -1; with none, density stays 1.0.
        if (widthRatio > 0 && heightRatio > 0) {
            density = Math.min(widthRatio, heightRatio);
        } else if (widthRatio > 0 || heightRatio > 0) {
            density = Math.max(widthRatio, heightRatio);
        }
        ScreenUtil.setDensity(density);
        onLayoutRefresh(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(Color.WHITE, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null) {
            // This flag is needed for the navigation bar colour set on the next line to take
            // effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white_ffffffff));
        }

        // Created once per activity instance and reused for every start/stop registration.
        lanReceiver = new BaseReceiver();

        lanDialogView = LayoutInflater.from(this).inflate(R.layout.pure_image_dialog, null);
        lanDialog = new Dialog(this, R.style.BritetraLANDialog);
        lanDialog.setCancelable(true);
        lanDialog.setContentView(lanDialogView);
        // A tap closes the banner first, then opens the local page route appended to the base URL.
        lanDialogView.setOnClickListener(v -> {
            dismissLanDialog();
            String url = UrlConfig.getBaseUrl() + "#/s_local";
            BritetraWebViewActivity.startWebActivity(this, url);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("xyz.britetra.space.action.LAN");
        registerReceiver(lanReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    protected void onPause() {
        // Closing on pause keeps the banner from staying over the next screen.
        dismissLanDialog();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (receiverRegistered) {
            // Unregistering can throw if the receiver is not registered; the flag is cleared
            // either way.
            try {
                unregisterReceiver(lanReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lanReceiver = null;
        super.onDestroy();
    }

    /**
     * Subclasses re-lay out from the ScreenUtil values; the caller shown here,
     * onConfigurationChanged, passes true.
     */
    protected abstract void onLayoutRefresh(boolean configurationChanged);

    /**
     * A non-static inner class, so it can call the activity's showLanDialog and dismissLanDialog.
     */
    protected class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "xyz.britetra.space.action.LAN":
                            // Both extras must be present; otherwise the broadcast is ignored.
                            if (intent.hasExtra("box_uuid") && intent.hasExtra("lan_enable")) {
                                String boxUuid = intent.getStringExtra("box_uuid");
                                boolean lanEnable = intent.getBooleanExtra("lan_enable", false);
                                String userBoxUuid = BoxDatabase.getActiveBoxUuid(getApplicationContext());
                                // Acts when the box matches the active box, or when no active box
                                // is stored; a null box uuid is ignored.
                                if (boxUuid != null && (userBoxUuid == null || boxUuid.equals(userBoxUuid))) {
                                    if (lanEnable) {
                                        showLanDialog();
                                    } else {
                                        dismissLanDialog();
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    public void showLanDialog() {
        // When the banner is already showing, nothing happens, so the five-second timer is not
        // restarted.
        if (lanDialog != null && !lanDialog.isShowing()) {
            lanDialog.show();
            Window window = lanDialog.getWindow();
            if (window != null) {
                // Window settings are applied after show(): top gravity, full width, fixed height
                // from dp_67, and the top animation.
                window.setGravity(Gravity.TOP);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp_67));
                window.setWindowAnimations(R.style.top_dialog_anim_style);
            }
            if (lanDialogView != null) {
                // The banner hides itself after 5 seconds, counted from this show. If it is
                // already closed, dismissLanDialog does nothing.
                lanDialogView.removeCallbacks(lanDialogTimeout);
                lanDialogView.postDelayed(lanDialogTimeout, 5000);
            }
        }
    }

    public void dismissLanDialog() {
        // Dismisses only when showing; any exception from dismiss is printed and swallowed.
        if (lanDialog != null && lanDialog.isShowing()) {
            try {
                lanDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
