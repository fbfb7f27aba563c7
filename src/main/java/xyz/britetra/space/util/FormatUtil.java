package xyz.britetra.space.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns dates given as text into epoch milliseconds and back, in the phone's time zone, and sizes
 * into text.
 */
public class FormatUtil {

    private FormatUtil() {
    }

    /**
     * Reads the date part of dateTime, the text before sep (e.g. "2026-03-01" of
     * "2026-03-01T08:00:00Z"), with pattern; 0 when there is none or it does not parse.
     */
    public static long parseTimestamp(String dateTime, String pattern, String sep) {
        if (dateTime == null) {
            return 0;
        }
        int index = sep == null ? -1 : dateTime.indexOf(sep);
        String date = index >= 0 ? dateTime.substring(0, index) : dateTime;
        try {
            Date parsed = new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
            return parsed == null ? 0 : parsed.getTime();
        } catch (ParseException e) {
            LogUtil.error("FormatUtil", "unparsable date " + dateTime);
            return 0;
        }
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A byte count with the largest unit it reaches, e.g. 1500 with "%.1f" and 1000 gives "1.5KB";
     * null reads as 0.
     */
    public static String formatSize(Long size, String format, int unit) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size == null ? 0 : size;
        int index = 0;
        while (value >= unit && index < units.length - 1) {
            value /= unit;
            index++;
        }
        return String.format(Locale.US, format, value) + units[index];
    }
}
