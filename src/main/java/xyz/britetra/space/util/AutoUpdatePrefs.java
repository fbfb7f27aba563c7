/*
 * Each switch is stored through PreferenceHelper as the int 1 or 0 under its own key. It reads as
 * on only when the stored value is exactly 1, so a key never written reads as off. The sync count
 * reads as 0 until it is set, while the count date, the last sync time and the box version are
 * kept as the strings given. The getter and setter of a switch share one key, even where their
 * names differ.
 */
package xyz.britetra.space.util;

import android.content.Context;

import xyz.britetra.space.database.PreferenceHelper;

/**
 * The settings of the mine screens: app auto update (download and install), gallery sync
 * (pictures, videos, in the background, over mobile data, with its daily count and last time),
 * and the box version last read.
 */
public class AutoUpdatePrefs {

    private AutoUpdatePrefs() {
    }

    /**
     * Null (never set) and any stored value other than 1 read as false.
     */
    private static boolean getFlag(Context context, String key) {
        Integer value = PreferenceHelper.getInstance(context).getInt(key);
        return value != null && value == 1;
    }

    /**
     * Writes 1 for on and 0 for off, the only values getFlag tells apart.
     */
    private static void setFlag(Context context, String key, boolean enabled) {
        PreferenceHelper.getInstance(context).setInt(key, enabled ? 1 : 0, false);
    }

    public static boolean isAutoDownload(Context context) {
        return getFlag(context, "auto_download");
    }

    public static void setAutoDownload(Context context, boolean enabled) {
        setFlag(context, "auto_download", enabled);
    }

    public static boolean isAutoInstall(Context context) {
        return getFlag(context, "auto_install");
    }

    public static void setAutoInstall(Context context, boolean enabled) {
        setFlag(context, "auto_install", enabled);
    }

    public static boolean isImageSyncEnabled(Context context) {
        return getFlag(context, "sync_picture");
    }

    /**
     * Writes the sync_picture key that isImageSyncEnabled reads.
     */
    public static void setSyncPictureEnabled(Context context, boolean enabled) {
        setFlag(context, "sync_picture", enabled);
    }

    public static boolean isVideoSyncEnabled(Context context) {
        return getFlag(context, "sync_video");
    }

    public static void setSyncVideoEnabled(Context context, boolean enabled) {
        setFlag(context, "sync_video", enabled);
    }

    public static boolean isSyncBackgroundEnabled(Context context) {
        return getFlag(context, "sync_background");
    }

    public static void setSyncBackgroundEnabled(Context context, boolean enabled) {
        setFlag(context, "sync_background", enabled);
    }

    public static boolean isSyncMobileDataEnabled(Context context) {
        return getFlag(context, "sync_mobile_data");
    }

    public static void setSyncMobileDataEnabled(Context context, boolean enabled) {
        setFlag(context, "sync_mobile_data", enabled);
    }

    /**
     * Reads as 0 until a count has been stored.
     */
    public static int getSyncCount(Context context) {
        Integer count = PreferenceHelper.getInstance(context).getInt("sync_count");
        return count == null ? 0 : count;
    }

    public static void setSyncCount(Context context, int count) {
        PreferenceHelper.getInstance(context).setInt("sync_count", count, false);
    }

    public static String getSyncCountDate(Context context) {
        return PreferenceHelper.getInstance(context).getString("sync_count_date");
    }

    /**
     * Stores the date text as given; no format is checked here.
     */
    public static void setSyncCountDate(Context context, String date) {
        PreferenceHelper.getInstance(context).setString("sync_count_date", date, false);
    }

    /**
     * Stores the time text as given under last_sync_time.
     */
    public static void setLastSyncTime(Context context, String time) {
        PreferenceHelper.getInstance(context).setString("last_sync_time", time, false);
    }

    /**
     * Kept as a string under box_version; this class has no getter for it.
     */
    public static void saveBoxVersion(Context context, String version) {
        PreferenceHelper.getInstance(context).setString("box_version", version, false);
    }
}
