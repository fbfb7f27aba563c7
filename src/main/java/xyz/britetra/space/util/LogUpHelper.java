package xyz.britetra.space.util;

import android.content.Context;

/**
 * Records usage events and page visits. They go to the local log only; nothing is sent.
 */
public class LogUpHelper {

    private static final String TAG = "LogUp";

    public static void onEvent(Context context, String eventId) {
        LogUtil.info(TAG, "event " + eventId);
    }

    public static void onPageStart(String pageName) {
        LogUtil.info(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        LogUtil.info(TAG, "page end " + pageName);
    }
}
