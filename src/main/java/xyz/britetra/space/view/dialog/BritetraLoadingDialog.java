/*
 * A Dialog in the BritetraDialog style built by the shared DialogBuilder; its Builder switches the
 * spinner on in its constructor, so each dialog it creates shows the spinner along with the text.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;

import xyz.britetra.space.R;

/**
 * Spinner with a text while something runs; it has no buttons.
 */
public class BritetraLoadingDialog extends Dialog {

    public BritetraLoadingDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    public static class Builder extends DialogBuilder<BritetraLoadingDialog> {

        public Builder(Context context) {
            super(context);
            setShowProgress(true);
        }

        @Override
        BritetraLoadingDialog newDialog() {
            return new BritetraLoadingDialog(context);
        }
    }
}
