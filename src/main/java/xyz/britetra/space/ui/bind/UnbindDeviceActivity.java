/*
 * Confirm opens the verification screen for a result, and the returned code is pushed into
 * BoxBindBridge. The box's reply comes back through onBindStatus. The BoxBindPresenter countdown
 * drives updateCountdown, which keeps confirm disabled while the box is locked.
 */
package xyz.britetra.space.ui.bind;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bridge.BoxBindBridge;
import xyz.britetra.space.presenter.BoxBindPresenter;
import xyz.britetra.space.ui.UnbindVerifyCheckActivity;

/**
 * Unbinds the box the phone is connected to over Bluetooth. The box password, typed on
 * UnbindVerifyCheckActivity, goes to the box through BoxBindBridge; a wrong one shows the tries
 * left, and once the box locks unbinding a countdown runs until it can be tried again. Ends with
 * RESULT_OK once the box is unbound.
 */
public class UnbindDeviceActivity extends AbsActivity<BoxBindPresenter.CountdownView, BoxBindPresenter> implements
        BoxBindPresenter.CountdownView, BoxBindBridge.BoxBindListener, View.OnClickListener {
    private static final int REQUEST_VERIFY = 1;

    private ImageButton backButton;
    private TextView titleView;
    private TextView hintView;
    private Button confirmButton;
    /**
     * Set by onBindStarted, and used to learn whether sending the password reached a Bluetooth
     * link.
     */
    private boolean started;

    @Override
    public BoxBindPresenter createPresenter() {
        return new BoxBindPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_unbind_device);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        hintView = findViewById(R.id.unbind_hint);
        confirmButton = findViewById(R.id.unbind_confirm);
    }

    @Override
    public void initData() {
        BoxBindBridge.getInstance().registerListener(this);
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.unbind_device);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.unbind_confirm) {
            startActivityForResult(new Intent(this, UnbindVerifyCheckActivity.class), REQUEST_VERIFY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY && resultCode == RESULT_OK && data != null) {
            // started is cleared just before notifyPassword and checked just after it, so it is
            // true only if onBindStarted ran during that call. Otherwise nothing on the Bluetooth
            // side took the password, and the screen closes with a hint.
            started = false;
            BoxBindBridge.getInstance().notifyPassword(data.getStringExtra("code"));
            if (started) {
                showLoading(null);
            } else {
                showToast(R.string.unbind_bluetooth_needed);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        BoxBindBridge.getInstance().unregisterListener();
        if (presenter != null) {
            // Cancelling stops countdown ticks from reaching a destroyed screen.
            presenter.cancelCountdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBindStarted() {
        started = true;
    }

    @Override
    public void onBindStatus(int result, String boxUuid, int errorTimes, int leftTryTimes, int tryAfterSeconds) {
        runOnUiThread(() -> {
            // The loading shown in onActivityResult is dismissed for every outcome.
            dismissLoading();
            // For example, result 200 ends the flow. Any other result with tryAfterSeconds 60
            // starts a 60-second lock. With 0 seconds and leftTryTimes 2, it shows two tries left.
            if (result == 200) {
                BoxBindBridge.getInstance().notifyBoxUnbound();
                setResult(RESULT_OK);
                finish();
            } else if (tryAfterSeconds > 0) {
                presenter.startCountdown(tryAfterSeconds);
            } else {
                hintView.setText(getString(R.string.unbind_password_error, leftTryTimes));
            }
        });
    }

    @Override
    public void updateCountdown(int seconds) {
        // While seconds is above zero, confirm stays disabled and the wait is shown; at zero the
        // button is enabled again and the hint is cleared.
        confirmButton.setEnabled(seconds <= 0);
        hintView.setText(seconds > 0 ? getString(R.string.unbind_locked, seconds) : "");
    }
}
