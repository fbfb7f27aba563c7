/*
 * Puts plain text on the system clipboard as the primary clip.
 */
package xyz.britetra.space.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;

public class ClipboardUtil {

    private static final String logTag = ClipboardUtil.class.getSimpleName();

    /**
     * Throws so the class can't be instantiated, even through reflection.
     */
    private ClipboardUtil() {
        throw new AssertionError("not allow to be instantiation!");
    }

    /**
     * Returns false and leaves the clipboard unchanged when the clipboard service is missing or
     * the text is null; otherwise it replaces the primary clip, with the fixed label "Label", and
     * returns true.
     */
    public static boolean copyToClipboard(@NonNull Context context, String plainText) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && plainText != null) {
            ClipData clipData = ClipData.newPlainText("Label", plainText);
            clipboardManager.setPrimaryClip(clipData);
            return true;
        }
        return false;
    }
}
