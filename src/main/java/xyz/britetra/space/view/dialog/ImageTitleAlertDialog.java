package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;

import xyz.britetra.space.R;

/**
 * Dialog with a picture above its title and text, and one button.
 */
public class ImageTitleAlertDialog extends Dialog {

    public ImageTitleAlertDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    public static class Builder extends DialogBuilder<ImageTitleAlertDialog> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        ImageTitleAlertDialog newDialog() {
            return new ImageTitleAlertDialog(context);
        }
    }
}
