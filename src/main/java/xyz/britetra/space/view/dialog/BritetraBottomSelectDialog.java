package xyz.britetra.space.view.dialog;

import android.content.Context;

import xyz.britetra.space.view.BottomDialog;

/**
 * Bottom sheet asking to confirm an action, with the action and cancel buttons.
 */
public class BritetraBottomSelectDialog extends BottomDialog {

    public BritetraBottomSelectDialog(Context context) {
        super(context);
    }

    public static class Builder extends DialogBuilder<BritetraBottomSelectDialog> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        BritetraBottomSelectDialog newDialog() {
            return new BritetraBottomSelectDialog(context);
        }
    }
}
