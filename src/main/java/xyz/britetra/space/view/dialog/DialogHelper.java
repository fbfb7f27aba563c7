/*
 * Static helpers that build each of the app's dialogs through that dialog's own Builder, filling
 * in text, labels and listeners. The show methods build and display the dialog at once and keep no
 * reference to it. createLoadingDialog and createPwdVerifyDialog return the dialog unshown, so the
 * caller decides when to show and dismiss it. Every call builds a new dialog instance, and the
 * class keeps no state between calls.
 */
package xyz.britetra.space.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

import xyz.britetra.space.R;

public class DialogHelper {
    /**
     * The positive button label is always the confirm-delete string, whatever the message says, so
     * this suits delete confirmations only; both listeners are passed through unchanged.
     */
    public static void showSelectDialog(Context context, String message, DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeClickListener) {
        BritetraBottomSelectDialog.Builder builder = new BritetraBottomSelectDialog.Builder(context);
        builder.setContent(message);
        builder.setNegativeButton(context.getString(R.string.cancel), negativeClickListener);
        builder.setPositiveButton(context.getString(R.string.confirm_delete), positiveListener);
        BritetraBottomSelectDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns without showing; cancel goes straight to the builder's setCancelable, and the caller
     * must keep the instance to dismiss it later.
     */
    public static BritetraLoadingDialog createLoadingDialog(Context context, String message, boolean cancel) {
        BritetraLoadingDialog.Builder builder = new BritetraLoadingDialog.Builder(context);
        builder.setContent(message);
        builder.setCancelable(cancel);
        return builder.create();
    }

    public static void showAlertDialog(Context context, String title, String message, String positive,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeClickListener) {
        BritetraAlertDialog.Builder builder = new BritetraAlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setContent(message);
        builder.setPositiveButton(positive, positiveListener);
        // No label is passed for the negative button, so its text is whatever the alert dialog
        // builder does with a null label.
        builder.setNegativeButton(null, negativeClickListener);
        BritetraAlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showNoticeDialog(Context context, String title, String message, String positive,
                                        DialogInterface.OnClickListener listener) {
        BritetraNoticeAlertDialog.Builder builder = new BritetraNoticeAlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setContent(message);
        // The notice dialog has a single button, so the one listener is its only click callback.
        builder.setPositiveButton(positive, listener);
        BritetraNoticeAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returned unshown; SecurityPwdVerifyDialog.show resets its attempt counter, so each show of
     * this instance starts with a full set of attempts.
     */
    public static SecurityPwdVerifyDialog createPwdVerifyDialog(Context context, SecurityPwdVerifyDialog.PwdVerifyListener listener) {
        SecurityPwdVerifyDialog.Builder builder = new SecurityPwdVerifyDialog.Builder(context);
        builder.setListener(listener);
        return builder.build();
    }

    public static void showPrivacyDialog(Context context, DialogInterface.OnClickListener agree,
                                         DialogInterface.OnClickListener quit) {
        PrivacyAgreementDialog.Builder builder = new PrivacyAgreementDialog.Builder(context);
        // Both labels are fixed resource strings, and the caller supplies only the listeners for
        // agreeing and for quitting.
        builder.setPositiveButton(context.getResources().getString(R.string.agree), agree);
        builder.setNegativeButton(context.getResources().getString(R.string.disagree_and_quit), quit);
        PrivacyAgreementDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Image, title and content all come from fixed resources, so the caller chooses only what
     * happens on the positive click, whose label is left null.
     */
    public static void showSuccessDialog(Context context, DialogInterface.OnClickListener listener) {
        ImageTitleAlertDialog.Builder builder = new ImageTitleAlertDialog.Builder(context);
        builder.setImageResource(R.drawable.icon_dialog_success);
        builder.setTitle(context.getResources().getString(R.string.commit_success));
        builder.setContent(context.getResources().getString(R.string.commit_success_content));
        builder.setPositiveButton(null, listener);
        ImageTitleAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The listener receives "replace", "skip" or "combine" from the restore buttons, or onCancel
     * from the close icon.
     */
    public static void showRestoreStrategyDialog(Context context, String userListText, RestoreStrategyDialog.RestoreStrategyListener listener) {
        RestoreStrategyDialog.Builder builder = new RestoreStrategyDialog.Builder(context);
        builder.setUserListText(userListText);
        builder.setListener(listener);
        RestoreStrategyDialog dialog = builder.build();
        dialog.show();
    }
}
