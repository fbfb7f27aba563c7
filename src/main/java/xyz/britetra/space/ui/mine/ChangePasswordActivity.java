/*
 * Completing the password cells starts a change through the presenter, using the stored gateway
 * session for the box uuid, IV and key. The presenter's onPasswordChanged and the bridge's
 * onPasswordChangeResult both lead to the same handling. That handling closes the screen on
 * success or clears the cells for another try. PasswordChangeBridge is registered in initData and
 * released in onDestroy.
 */
package xyz.britetra.space.ui.mine;

import android.widget.ImageButton;
import android.widget.TextView;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bridge.PasswordChangeBridge;
import xyz.britetra.space.presenter.ChangePasswordPresenter;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Changes the password of the box in use: through its agent on the local network, or with the
 * "bluetooth" extra through PasswordChangeBridge to the box the Bluetooth screen is linked to.
 * Closes once the box has taken the new password.
 */
public class ChangePasswordActivity extends AbsActivity<ChangePasswordPresenter.ChangePasswordView, ChangePasswordPresenter> implements
        ChangePasswordPresenter.ChangePasswordView, PasswordChangeBridge.PasswordChangeListener, PasswordLayout.PasswordLayoutListener {
    private ImageButton backButton;
    private TextView titleView;
    private PasswordLayout passwordLayout;
    private boolean bluetooth;

    @Override
    public ChangePasswordPresenter createPresenter() {
        return new ChangePasswordPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_change_password);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        passwordLayout = findViewById(R.id.change_password_input);
    }

    @Override
    public void readIntentData() {
        bluetooth = getIntent().getBooleanExtra("bluetooth", false);
    }

    @Override
    public void initData() {
        PasswordChangeBridge.getInstance().registerListener(this);
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.change_password);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(v -> finish());
        passwordLayout.setPwdChangeListener(this);
    }

    @Override
    public void onPasswordComplete(String psw) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(this);
        // With no stored session and no Bluetooth link there is nowhere to send the change, so it
        // fails at once without calling the presenter.
        if (comm == null && !bluetooth) {
            onPasswordChanged(false);
            return;
        }
        // On the Bluetooth path a missing session is allowed, and its three values are passed as
        // null.
        presenter.changePassword(psw, comm == null ? null : comm.getBoxUuid(), false, bluetooth,
                comm == null ? null : comm.getIvParams(), comm == null ? null : comm.getSecretKey());
    }

    @Override
    public void onPasswordInvalid() {
    }

    @Override
    public void onPasswordChange(String psw) {
    }

    @Override
    public void onPasswordChanged(boolean success) {
        runOnUiThread(() -> {
            showToast(success ? R.string.change_password_success : R.string.change_password_failed);
            if (success) {
                finish();
            } else {
                // Clearing the cells lets the user type a fresh password; the next completion
                // starts a new attempt.
                passwordLayout.clearPassword();
            }
        });
    }

    @Override
    public void onBluetoothPasswordChanged(String oldPwd, String newPwd) {
        // This callback only forwards the old and new password to PasswordChangeBridge.
        PasswordChangeBridge.getInstance().notifyPasswordChange(oldPwd, newPwd);
    }

    @Override
    public void onPasswordChangeResult(boolean isSuccess) {
        // Bridge results are shown the same way as presenter results.
        onPasswordChanged(isSuccess);
    }

    @Override
    public void onPasswordChangeFinished() {
    }

    @Override
    protected void onDestroy() {
        PasswordChangeBridge.getInstance().unregisterListener();
        super.onDestroy();
    }
}
