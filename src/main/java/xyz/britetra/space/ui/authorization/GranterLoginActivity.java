/*
 * Confirm starts a chain in which each presenter callback triggers the next request. connectBox
 * leads to onBoxKeys, which shows the auth code and asks the box about the key. Then
 * onRequestResult sends the key pair to the platform, and onPlatformResult closes the screen on
 * success. A false return or a failed result at any step goes to fail, which re-enables confirm so
 * the user can try again.
 */
package xyz.britetra.space.ui.authorization;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.presenter.BoxStatusPresenter;

/**
 * Approves a login another device shows as a QR code (its text arrives as "platform_key"): the box
 * in use issues an auth code and box key, the box key is confirmed with the box, and the platform
 * is told to let the waiting login in under that key. Ends with RESULT_OK once the platform has it.
 */
public class GranterLoginActivity extends AbsActivity<BoxStatusPresenter.BindView, BoxStatusPresenter> implements
        BoxStatusPresenter.BindView, View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private TextView contentView;
    private TextView codeView;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * platformKey comes from the intent; boxKey is kept from onBoxKeys because onRequestResult, a
     * later callback, needs it for the platform sync.
     */
    private String platformKey;
    private String boxKey;

    @Override
    public BoxStatusPresenter createPresenter() {
        return new BoxStatusPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_granter_login);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.granter_content);
        codeView = findViewById(R.id.granter_code);
        confirmButton = findViewById(R.id.granter_confirm);
        cancelButton = findViewById(R.id.granter_cancel);
    }

    @Override
    public void readIntentData() {
        platformKey = getIntent().getStringExtra("platform_key");
    }

    @Override
    public void initData() {
        // Without a platform key or a bound box there is nothing to approve, so the screen closes
        // at once.
        if (platformKey == null || !presenter.isBoxBound()) {
            showToast(R.string.granter_no_box);
            finish();
            return;
        }
        String accountName = presenter.getAccountName();
        // The named text is used only when the presenter returns an account name.
        contentView.setText(accountName == null ? getString(R.string.granter_content)
                : getString(R.string.granter_content_named, accountName));
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.granter_title);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back || v.getId() == R.id.granter_cancel) {
            finish();
        } else if (v.getId() == R.id.granter_confirm) {
            // Confirm stays disabled until fail or success, so a second chain cannot start while
            // one is running.
            confirmButton.setEnabled(false);
            showLoading(null);
            // A false return is treated as an immediate failure, without waiting for any callback.
            if (!presenter.connectBox()) {
                fail();
            }
        }
    }

    private void fail() {
        runOnUiThread(() -> {
            dismissLoading();
            confirmButton.setEnabled(true);
            showToast(R.string.granter_failed);
        });
    }

    /**
     * Null values mean the request failed, empty ones that the box refused it.
     */
    @Override
    public void onBoxKeys(String authCode, String boxKey) {
        if (authCode == null || authCode.isEmpty() || boxKey == null || boxKey.isEmpty()) {
            fail();
            return;
        }
        this.boxKey = boxKey;
        codeView.setText(getString(R.string.granter_code, authCode));
        presenter.requestBoxKey(boxKey);
    }

    @Override
    public void onRequestResult(boolean success) {
        // Because of short-circuiting, syncPlatformKey is only tried after the box accepted the
        // key, and a false return from it also counts as a failure.
        if (!success || !presenter.syncPlatformKey(boxKey, platformKey)) {
            fail();
        }
    }

    @Override
    public void onPlatformResult(boolean success, String response) {
        if (success) {
            runOnUiThread(() -> {
                dismissLoading();
                showToast(R.string.granter_success);
                setResult(RESULT_OK);
                finish();
            });
        } else {
            fail();
        }
    }
}
