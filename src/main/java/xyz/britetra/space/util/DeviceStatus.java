package xyz.britetra.space.util;

import android.content.Context;
import android.os.BatteryManager;

import java.util.Locale;

import xyz.britetra.space.BritetraSpaceApplication;

/**
 * Facts about the phone and its media as the screens show them.
 */
public class DeviceStatus {

    private DeviceStatus() {
    }

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * True while the picture or the video sync switch is on, and the app is on screen or may sync in
     * the background.
     */
    public static boolean isSyncAllowed(Context context) {
        boolean switchedOn = AutoUpdatePrefs.isImageSyncEnabled(context) || AutoUpdatePrefs.isVideoSyncEnabled(context);
        return switchedOn && (BritetraSpaceApplication.getActivityCount() > 0 || AutoUpdatePrefs.isSyncBackgroundEnabled(context));
    }

    /**
     * The battery charge in percent.
     */
    public static int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) BritetraSpaceApplication.getContext().getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
