/*
 * Setters only store values, and nothing is built until create(). That method gets a new dialog
 * from the subclass through newDialog and inflates dialog_britetra_alert. It fills the image,
 * spinner, title, text and both buttons from the stored fields, then sets the view and the
 * cancelable flag. Since create() reads the fields each time, one builder can make several dialogs
 * with the same content. Subclass constructors in the package preset the title, the content or the
 * spinner.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import xyz.britetra.space.R;

/**
 * Shared builder of the app's simple dialogs: an optional image, title and spinner, a text, and
 * the buttons that were set. A button closes the dialog, then calls its listener. A button set
 * with a null label keeps its default label.
 */
abstract class DialogBuilder<D extends Dialog> {
    final Context context;
    @DrawableRes
    private int imageRes;
    private boolean showProgress;
    /**
     * Package-visible so that subclass constructors can preset them; a later setTitle or
     * setContent replaces the preset.
     */
    String title;
    String content;
    private boolean hasPositive;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private boolean hasNegative;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * True unless setCancelable(false) is called, so by default the back key closes the dialog.
     */
    private boolean cancelable = true;

    DialogBuilder(Context context) {
        this.context = context;
    }

    abstract D newDialog();

    public void setImageResource(@DrawableRes int imageRes) {
        this.imageRes = imageRes;
    }

    void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        hasPositive = true;
        positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        hasNegative = true;
        negativeText = text;
        negativeListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public D create() {
        D dialog = newDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_britetra_alert, null);
        ImageView imageView = view.findViewById(R.id.alert_image);
        // Zero means no image; the image view is made visible only when one is set, and otherwise
        // keeps the layout's visibility.
        if (imageRes != 0) {
            imageView.setImageResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.alert_progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        // A null title hides the title row.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.alert_content)).setText(content);
        // An unset label falls back to R.string.confirm for the positive button and
        // R.string.cancel for the negative one.
        bindButton(dialog, view.findViewById(R.id.alert_positive), hasPositive, positiveText,
                R.string.confirm, positiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(dialog, view.findViewById(R.id.alert_negative), hasNegative, negativeText,
                R.string.cancel, negativeListener, DialogInterface.BUTTON_NEGATIVE);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private void bindButton(D dialog, TextView button, boolean shown, String text, @StringRes int defaultText,
                            DialogInterface.OnClickListener listener, int which) {
        // A button that was never set stays GONE, though it still gets its default label and its
        // click handler.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (text != null) {
            button.setText(text);
        } else {
            button.setText(defaultText);
        }
        button.setOnClickListener(v -> {
            // Closing comes before the listener, so a listener that opens another dialog does so
            // after this one is dismissed; it receives the dialog and BUTTON_POSITIVE or
            // BUTTON_NEGATIVE as which.
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        });
    }
}
