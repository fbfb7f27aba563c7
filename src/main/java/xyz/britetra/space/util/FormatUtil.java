package xyz.britetra.space.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns dates given as text into epoch milliseconds and back, in the phone's time zone.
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
}
