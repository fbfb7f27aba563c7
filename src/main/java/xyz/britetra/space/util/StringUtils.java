package xyz.britetra.space.util;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * String helpers for display, input checks, byte conversion and key formatting. Null input gives
 * null output unless a method says otherwise.
 */
public class StringUtils {

    /**
     * Characters a box file or folder name may not hold.
     */
    private static final String ILLEGAL_FILENAME_CHARS = "\\/:*?\"<>|";

    public static String toDisplayString(String text) {
        return text == null ? "" : text;
    }

    public static String trimString(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * False for null, empty, "." or "..", and for names holding a path or reserved character.
     */
    public static boolean isLegalFilename(String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < ' ' || ILLEGAL_FILENAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the whole text matches the pattern; null text never matches.
     */
    public static boolean matchRegex(String text, String regex) {
        return text != null && Pattern.matches(regex, text);
    }

    /**
     * Removes every part of the text that the pattern matches.
     */
    public static String filterString(String text, String regex) {
        return text == null ? null : text.replaceAll(regex, "");
    }

    public static String bytesToString(byte[] bytes, Charset charset) {
        return bytes == null ? null : new String(bytes, charset);
    }

    public static byte[] stringToBytes(String text, Charset charset) {
        return text == null ? null : text.getBytes(charset);
    }

    /**
     * Reduces a PEM public key to its bare Base64 body: the BEGIN/END lines and all whitespace go.
     */
    public static String formatPublicKey(String publicKey) {
        if (publicKey == null) {
            return null;
        }
        return publicKey.replaceAll("-----(BEGIN|END)[A-Z ]*-----", "").replaceAll("\\s", "");
    }
}
