package xyz.britetra.space.ui;

import android.content.Intent;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.presenter.EmptyPresenter;

/**
 * Shows the code input only and hands the completed code back as the "code" result. It registers
 * no events and sets no title.
 */
public class UnbindVerifyCheckActivity extends AbsActivity<Object,
        EmptyPresenter> implements BaseView {
    private VerificationCodeInput codeInput;

    @Override
    public void initView() {
        setContentView(R.layout.activity_unbind_verify_check);
        codeInput = findViewById(R.id.verify_input);
    }

    @Override
    public void registerEventBus() {

    }

    @Override
    public void setTitleText() {

    }

    @Override
    public void bindListeners() {
        // Fires once the whole code has been entered.
        codeInput.setOnCompleteListener(new VerificationCodeInput.OnCompleteListener() {
            @Override
            public void onComplete(String code) {
                setResult(RESULT_OK, new Intent().putExtra("code", code));
                finish();
            }
        });
    }

    @Override
    public EmptyPresenter createPresenter() {
        return new EmptyPresenter();
    }
}
