/*
 * The constructor inflates the shared alert layout once, then sets the fixed title and a cancel
 * button that only closes. showInvite fills the text and the positive button for one of two states
 * and shows the dialog. Each call rewrites the text, the label and the click handler, so the
 * dialog can be reused and the last call wins.
 */
package xyz.britetra.space.view.dialog.invite;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import xyz.britetra.space.R;
import xyz.britetra.space.util.ClipboardUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.UrlConfig;

/**
 * Shows a member's invite link, built from the web app's base address and the invite query, with
 * a button that copies it. When the box has no room for another member it says so instead.
 */
public class InviteDialog extends Dialog {

    private final TextView contentView;
    private final TextView positiveButton;
    private final TextView negativeButton;

    public InviteDialog(Context context) {
        super(context, R.style.BritetraDialog);
        setContentView(R.layout.dialog_britetra_alert);
        ((TextView) findViewById(R.id.alert_title)).setText(R.string.invite_member_title);
        contentView = findViewById(R.id.alert_content);
        positiveButton = findViewById(R.id.alert_positive);
        negativeButton = findViewById(R.id.alert_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(v -> dismiss());
    }

    public void showInvite(boolean canInvite, String inviteQuery) {
        if (canInvite) {
            // Plain concatenation: no separator is added between the base address and inviteQuery.
            String link = UrlConfig.getBaseUrl() + inviteQuery;
            contentView.setText(link);
            positiveButton.setText(R.string.copy_invite_link);
            positiveButton.setOnClickListener(v -> {
                // The toast appears only when the copy reports success; the dialog closes either
                // way.
                if (ClipboardUtil.copyToClipboard(getContext(), link)) {
                    ToastUtil.showTextToast(getContext().getString(R.string.invite_link_copied));
                }
                dismiss();
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            contentView.setText(R.string.invite_member_full);
            positiveButton.setText(R.string.confirm);
            positiveButton.setOnClickListener(v -> dismiss());
            // Cancel is hidden because the confirm button here also only closes.
            negativeButton.setVisibility(View.GONE);
        }
        show();
    }
}
