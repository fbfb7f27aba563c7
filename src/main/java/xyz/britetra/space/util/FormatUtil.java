package xyz.britetra.space.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Base64;

/**
 * Turns values the box sends into what the app shows or compares: times and key fingerprints.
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
}
