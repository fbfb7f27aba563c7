package xyz.britetra.space.util;

import java.util.Locale;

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
}
