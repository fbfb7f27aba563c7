package xyz.britetra.space.ui;

import android.content.Context;
import android.util.AttributeSet;

import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Digit cells for a verification code; unlike a password the digits are shown, and only the
 * completed code is reported.
 */
public class VerificationCodeInput extends PasswordLayout {

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getCellText(char digit) {
        return String.valueOf(digit);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        setPwdChangeListener(new PasswordLayoutListener() {
            @Override
            public void onPasswordInvalid() {
            }

            @Override
            public void onPasswordComplete(String psw) {
                listener.onComplete(psw);
            }

            @Override
            public void onPasswordChange(String psw) {
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(String code);
    }
}
