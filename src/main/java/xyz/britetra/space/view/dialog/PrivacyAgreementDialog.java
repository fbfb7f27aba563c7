/*
 * Its Builder fills the title and text with the privacy agreement strings from the resources as it
 * is made, so callers only add the buttons; a later setTitle or setContent on the builder still
 * replaces them.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;

import xyz.britetra.space.R;

/**
 * The privacy agreement, to be agreed to or declined.
 */
public class PrivacyAgreementDialog extends Dialog {

    public PrivacyAgreementDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    public static class Builder extends DialogBuilder<PrivacyAgreementDialog> {

        public Builder(Context context) {
            super(context);
            title = context.getString(R.string.privacy_agreement_title);
            content = context.getString(R.string.privacy_agreement_content);
        }

        @Override
        PrivacyAgreementDialog newDialog() {
            return new PrivacyAgreementDialog(context);
        }
    }
}
