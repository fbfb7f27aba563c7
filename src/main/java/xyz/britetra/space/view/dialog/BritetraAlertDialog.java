/*
 * A Dialog in the BritetraDialog style whose nested Builder lets DialogBuilder fill it; the
 * builder's create() inflates the shared layout into the instance that newDialog returns.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;

import xyz.britetra.space.R;

/**
 * Dialog with a title, a text and two buttons.
 */
public class BritetraAlertDialog extends Dialog {

    public BritetraAlertDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    public static class Builder extends DialogBuilder<BritetraAlertDialog> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        BritetraAlertDialog newDialog() {
            return new BritetraAlertDialog(context);
        }
    }
}
