package xyz.britetra.space.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import xyz.britetra.space.R;

/**
 * Dialog whose window sits at the bottom of the screen at full width, wrapping its content's
 * height.
 */
public class BottomDialog extends Dialog {

    public BottomDialog(@NonNull Context context) {
        this(context, R.style.BottomDialogTheme, true);
    }

    /**
     * cancelOnTouchOutside decides whether a tap above the sheet closes it.
     */
    public BottomDialog(@NonNull Context context, @StyleRes int themeResId, boolean cancelOnTouchOutside) {
        super(context, themeResId);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
