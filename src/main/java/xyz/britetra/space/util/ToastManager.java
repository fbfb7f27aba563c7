package xyz.britetra.space.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import xyz.britetra.space.R;

/**
 * Shows the app's toasts for views that are not screens themselves, such as dialogs.
 */
public class ToastManager {

    private final Context context;

    public ToastManager(Context context) {
        this.context = context;
    }

    public void showToast(@StringRes int stringRes) {
        ToastUtil.showTextToast(context.getString(stringRes));
    }

    /**
     * A centred toast with an icon above its text.
     */
    public void showImageTextToast(@DrawableRes int drawableRes, @StringRes int stringRes) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast_view_image_text_pattern, null);
        ((ImageView) view.findViewById(R.id.toast_image)).setImageResource(drawableRes);
        ((TextView) view.findViewById(R.id.toast_text)).setText(stringRes);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
