/*
 * A Dialog in the BritetraDialog style whose Builder hands its content to DialogBuilder; which
 * buttons appear depends only on the caller's setPositiveButton and setNegativeButton calls on
 * that builder.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;

import xyz.britetra.space.R;

/**
 * Notice with a title, a text and one button.
 */
public class BritetraNoticeAlertDialog extends Dialog {

    public BritetraNoticeAlertDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    public static class Builder extends DialogBuilder<BritetraNoticeAlertDialog> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        BritetraNoticeAlertDialog newDialog() {
            return new BritetraNoticeAlertDialog(context);
        }
    }
}
