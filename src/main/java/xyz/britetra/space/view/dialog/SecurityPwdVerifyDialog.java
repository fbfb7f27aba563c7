/*
 * Modal password dialog whose Builder wires a PasswordLayout to a PwdVerifyListener. When entry is
 * complete, the listener checks the password and answers later through a PwdResultCallback. The
 * dialog handles only result code 1028 itself: it lowers the shared remainingAttempts counter and
 * either shows a notice with the count or closes and reports. Any other result code leaves the
 * dialog as it is, so closing after a correct password is up to the listener. show resets the
 * counter, and typing hides the notice.
 */
package xyz.britetra.space.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import xyz.britetra.space.R;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Password prompt that allows three wrong attempts per showing, then closes itself and reports
 * through onAttemptsUsedUp.
 */
public class SecurityPwdVerifyDialog extends Dialog {
    /**
     * Package-private so the Builder's callback can decrement it; only show restores it to 3.
     */
    int remainingAttempts = 3;

    public SecurityPwdVerifyDialog(Context context) {
        super(context, R.style.BritetraDialog);
    }

    @Override
    public void show() {
        super.show();
        // The reset runs on every show, so a reused instance does not carry earlier failures: one
        // failure left 2, and the next show starts again at 3.
        remainingAttempts = 3;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public static class Builder {
        Context context;
        PwdVerifyListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PwdVerifyListener listener) {
            this.listener = listener;
            return this;
        }

        public SecurityPwdVerifyDialog build() {
            final SecurityPwdVerifyDialog dialog = new SecurityPwdVerifyDialog(context);
            Window window = dialog.getWindow();
            // Padding is cleared and the width is set from the dp_259 dimension before any content
            // is added, so the dialog uses a fixed width and not the theme default.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = context.getResources().getDimensionPixelSize(R.dimen.dp_259);
            window.setAttributes(lp);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.security_pwd_check_dialog_layout, null);
            final ImageView btnCancel = view.findViewById(R.id.btn_cancel);
            final TextView tvNotice = view.findViewById(R.id.tv_notice);
            final PasswordLayout passwordLayout = view.findViewById(R.id.pass_layout);
            // Starts with an empty field and a hidden notice, so a new dialog shows no leftover
            // error.
            passwordLayout.clearPassword();
            tvNotice.setVisibility(View.INVISIBLE);

            // The dialog closes before the listener hears of it. The entry is cleared only when a
            // listener exists, so with no listener the typed characters stay in the field.
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    passwordLayout.clearPassword();
                    listener.onCancel();
                }
            });
            passwordLayout.setPwdChangeListener(new PasswordLayout.PasswordLayoutListener() {
                @Override
                public void onPasswordInvalid() {
                }

                @Override
                public void onPasswordComplete(String psw) {
                    // Logs only that entry finished and never the value.
                    LogUtil.debug("pwd_verify", "psw entered");

                    if (listener != null) {
                        // The result may arrive at any later time; the counter and views are read
                        // when onResult runs, not when the password was entered.
                        listener.verifyPassword(psw, new PwdResultCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                // 1028: the entered password is wrong
                                if (resultCode == 1028) {
                                    // Example: after show the counter is 3; the first 1028 makes
                                    // it 2 and shows the notice, the second makes it 1, and the
                                    // third makes it 0, which clears the field, closes the dialog
                                    // and then calls onAttemptsUsedUp.
                                    --dialog.remainingAttempts;
                                    if (dialog.remainingAttempts <= 0) {
                                        passwordLayout.clearPassword();
                                        dialog.dismiss();
                                        listener.onAttemptsUsedUp();
                                    } else {
                                        tvNotice.setVisibility(View.VISIBLE);
                                        // String.replace swaps every literal '%' in the resource
                                        // text for the remaining count, such as 2 after the first
                                        // failure.
                                        tvNotice.setText(context.getResources().getString(R.string.sec_pass_verify_fail).replace("%", String.valueOf(dialog.remainingAttempts)));
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onPasswordChange(String psw) {
                    // Any edit hides the failure notice until the next wrong result.
                    tvNotice.setVisibility(View.INVISIBLE);
                }
            });

            dialog.setContentView(view);
            // Not cancelable, so the back key does not close it; the cancel button, running out of
            // attempts or the caller are the only ways it closes.
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public interface PwdVerifyListener {
        /**
         * Called once the three attempts are used up, after the dialog has closed.
         */
        void onAttemptsUsedUp();

        /**
         * The implementation must call resultCallback.onResult; 1028 counts as a wrong attempt and
         * every other code is ignored by the dialog.
         */
        void verifyPassword(String psw, PwdResultCallback resultCallback);

        void onCancel();
    }

    public interface PwdResultCallback {
        void onResult(int resultCode);
    }
}
