package xyz.britetra.space.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns values the box sends into what the app shows or compares: times, sizes and key
 * fingerprints.
 */
public class FormatUtil {
    private FormatUtil() {
    }

    /**
     * Epoch milliseconds of a date-time written as datePattern, separator and an ISO time with an
     * optional offset (UTC when none), e.g. "2024-05-01T08:30:00.250Z"; 0 when it cannot be read.
     */
    public static long parseTimestamp(String dateTime, String datePattern, String separator) {
        if (dateTime == null) {
            return 0L;
        }
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern(datePattern)
                .appendLiteral(separator)
                .append(DateTimeFormatter.ISO_LOCAL_TIME)
                .optionalStart().appendOffsetId().optionalEnd()
                .toFormatter();
        try {
            TemporalAccessor parsed = formatter.parse(dateTime.trim());
            ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)) : ZoneOffset.UTC;
            return LocalDateTime.from(parsed).toInstant(offset).toEpochMilli();
        } catch (DateTimeParseException e) {
            LogUtil.warn("FormatUtil", "unreadable time: " + dateTime);
            return 0L;
        }
    }

    /**
     * The fingerprint an invite carries for a box's public key: lower-case hex SHA-256 of the
     * key's DER bytes, whether the key is given bare or as PEM.
     */
    public static String getFingerprint(String publicKey) {
        try {
            byte[] der = Base64.getDecoder().decode(StringUtils.formatPublicKey(publicKey).getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            LogUtil.warn("FormatUtil", "no fingerprint: " + e);
            return "";
        }
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Formats ms (epoch) with todayPattern when it falls on today's date, else with pattern.
     */
    public static String formatTime(long ms, String pattern, String todayPattern) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        boolean today = time.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? todayPattern : pattern, Locale.getDefault()).format(new Date(ms));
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

    /**
     * The same with units of 1024 bytes.
     */
    public static String formatSize(long size, String format) {
        return formatSize(size, format, 1024);
    }
}
