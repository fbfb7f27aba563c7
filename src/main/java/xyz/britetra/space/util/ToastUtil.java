/*
 * Shows toasts in two ways: showToast uses the platform's standard toast with the caller's
 * context, while showTextToast builds a custom text-only layout on the application context,
 * centered and short.
 */
package xyz.britetra.space.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.R;

public class ToastUtil {

    public static void showToast(@NonNull Context context, @NonNull CharSequence text,
                                 boolean isDurationLong) {
        Toast.makeText(context, text, isDurationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                .show();
    }

    public static void showTextToast(String text) {
        createToast(text, false, Gravity.CENTER, 0, 0).show();
    }

    /**
     * Inflates the custom layout with no parent, puts the content into its toast_text view, then
     * applies gravity, offsets and duration. The toast is returned unshown, so the caller decides
     * when to call show.
     */
    private static Toast createToast(String content, boolean isDurationLong, int gravity,
                                     int xOffset, int yOffset) {
        Context mContext = BritetraSpaceApplication.getContext();
        View pureTextToastView =
                LayoutInflater.from(mContext).inflate(R.layout.custom_toast_view_pure_text_pattern,
                        null);
        TextView text = pureTextToastView.findViewById(R.id.toast_text);
        text.setText(content);
        Toast toast = new Toast(mContext);
        toast.setView(pureTextToastView);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.setDuration(isDurationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return toast;
    }
}
