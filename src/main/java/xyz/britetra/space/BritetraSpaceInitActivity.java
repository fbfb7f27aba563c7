/*
 * Runs the space initialization screen: it reads connection details from the launching intent, and
 * a tap either hands the password to PasswordBridge (bluetooth mode) or asks the presenter to
 * connect. A result code of 200 from either path marks the box bound, registers a content observer
 * on DatabaseContract.CONTENT_URI and starts BritetraSpaceService with the TOKEN action. When the
 * observer fires and the presenter reports the box token valid, the screen opens
 * BindResultActivity and finishes. Bridge callbacks are posted onto an ActivityHandler created in
 * onCreate on the main thread, so UI updates run there.
 */
package xyz.britetra.space;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;

import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bridge.PasswordBridge;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.presenter.BoxConnectPresenter;
import xyz.britetra.space.ui.bind.BindResultActivity;
import xyz.britetra.space.util.AnimationUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;

public class BritetraSpaceInitActivity extends AbsActivity<BoxConnectPresenter.BoxBindView, BoxConnectPresenter> implements BoxConnectPresenter.BoxBindView, View.OnClickListener, PasswordBridge.PasswordListener {
    private ImageButton backButton;
    private TextView titleView;
    private TextView domainView;
    private LinearLayout loadingButtonContainer;
    private LottieAnimationView loadingAnimation;
    private TextView loadingContentView;

    private String baseUrl;
    private String boxUuid;
    private String bleKey;
    private String bleIv;
    /**
     * Stays 0 unless the intent carries bind_result; it is capped at 200 when forwarded to the
     * result screen.
     */
    private int bindResult;
    /**
     * Selects the click path: true sends the password through PasswordBridge, false connects
     * through the presenter.
     */
    private boolean bluetooth;
    private String password;

    private PasswordBridge passwordBridge;

    private ActivityHandler handler;
    private ContentObserver contentObserver;
    /**
     * Guards against registering the same observer twice when more than one success callback
     * arrives.
     */
    private boolean observerRegistered;

    @Override
    public void initView() {
        setContentView(R.layout.init_space_main);

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        domainView = findViewById(R.id.init_domain);
        loadingButtonContainer = findViewById(R.id.loading_button_container);
        loadingAnimation = findViewById(R.id.loading_animation);
        loadingContentView = findViewById(R.id.loading_content);
    }

    @Override
    public void initData() {
        StatusBarUtil.setStatusBarColor(Color.WHITE, this);

        passwordBridge = PasswordBridge.getInstance();
        passwordBridge.registerListener(this);
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.space_initialization);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void bindListeners() {
        loadingButtonContainer.setOnClickListener(this);
    }

    @Override
    public BoxConnectPresenter createPresenter() {
        return new BoxConnectPresenter();
    }

    /**
     * A null argument falls back to getIntent(). Most fields are replaced only when their extra is
     * present, so a later onNewIntent keeps earlier values. The bluetooth flag, however, resets to
     * false and the domain text clears to an empty string when their extras are missing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        if (null != intent) {
            if (intent.hasExtra("base_url")) {
                baseUrl = intent.getStringExtra("base_url");
            }
            if (intent.hasExtra("box_uuid")) {
                boxUuid = intent.getStringExtra("box_uuid");
            }
            if (intent.hasExtra("bind_result")) {
                bindResult = intent.getIntExtra("bind_result", 200);
            }
            bluetooth = intent.getBooleanExtra("bluetooth", false);
            if (intent.hasExtra("ble_key")) {
                bleKey = intent.getStringExtra("ble_key");
            }
            if (intent.hasExtra("ble_iv")) {
                bleIv = intent.getStringExtra("ble_iv");
            }
            if (intent.hasExtra("password")) {
                password = intent.getStringExtra("password");
            }
        }

        if (this.domainView != null) {
            this.domainView.setText(null != intent && intent.hasExtra("domain") ? intent.getStringExtra("domain") : "");
        }
    }

    /**
     * Passing true makes the button clickable, stops the animation and shows next_step. Passing
     * false disables clicks so a second tap cannot start another connection while one is running.
     */
    private void setLoadingState(boolean idle) {
        if (this.loadingButtonContainer != null) {
            this.loadingButtonContainer.setClickable(idle);
        }
        if (this.loadingAnimation != null && this.loadingContentView != null) {
            if (idle) {
                AnimationUtil.cancelAnimation(this.loadingAnimation);
                this.loadingAnimation.setVisibility(View.GONE);
                this.loadingContentView.setText(R.string.next_step);
            } else {
                this.loadingContentView.setText(R.string.initialize_space);
                this.loadingAnimation.setVisibility(View.VISIBLE);
                AnimationUtil.playAnimation(this.loadingAnimation, "loading_button.json");
            }
        }
    }

    /**
     * Asks BritetraSpaceService for a token for this box; box_bind is always sent as the string
     * "1".
     */
    private void startTokenService() {
        Intent serviceIntent = new Intent(this, BritetraSpaceService.class);
        serviceIntent.setAction("xyz.britetra.space.action.TOKEN");
        if (this.boxUuid != null) {
            serviceIntent.putExtra("box_uuid", this.boxUuid);
        }
        serviceIntent.putExtra("box_bind", "1");
        startService(serviceIntent);
    }

    /**
     * Runs on every change the observer reports, including changes to descendant URIs. Nothing
     * happens until the presenter finds a valid token for boxUuid, and only then is the observer
     * dropped and the result screen opened.
     */
    private void checkBindResult() {
        if (presenter != null) {
            if (this.presenter.isBoxTokenValid(this.boxUuid)) {
                if (observerRegistered && contentObserver != null) {
                    getContentResolver().unregisterContentObserver(contentObserver);
                }
                navigateToBindResult();
            }
        }
    }

    private void navigateToBindResult() {
        setLoadingState(true);

        Intent intent = new Intent(this, BindResultActivity.class);
        intent.putExtra("bind_type", true);
        // The cap turns any value above 200 into 200; for example, 201 becomes 200 while 0 stays
        // 0.
        intent.putExtra("bind_result", Math.min(this.bindResult, 200));
        this.startActivity(intent);

        // Finishing removes this screen from the back stack, so the result screen cannot return to
        // it.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new ActivityHandler(this);
        // Giving the observer the handler makes onChange, and so checkBindResult, run on the
        // handler's thread.
        contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                checkBindResult();
            }
        };
        handleIntent(getIntent());
        // The screen starts idle, showing next_step with the button clickable.
        setLoadingState(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUpHelper.onPageStart("base.initDevice");
    }

    @Override
    protected void onPause() {
        LogUpHelper.onPageEnd("base.initDevice");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (passwordBridge != null) {
            passwordBridge.unregisterListener();
            passwordBridge = null;
        }

        // Removing pending callbacks stops posted lambdas from touching a destroyed activity.
        // Clearing the field turns later bridge callbacks into no-ops, because each one checks
        // handler for null.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        // A token that has not arrived yet is no longer waited for.
        if (observerRegistered && contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            observerRegistered = false;
        }

        super.onDestroy();
    }

    /**
     * Left empty so the back press cannot leave the screen during initialization.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key for the same reason, before the default handling sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * May be called off the main thread, so all work is posted to the handler and is skipped once
     * onDestroy has cleared it.
     */
    @Override
    public void onCodeReceived(Integer code) {
        if (this.handler != null) {
            handler.post(() -> {
                // A null code or any code other than 200 counts as failure and returns the button
                // to idle so the user can retry.
                if (code != null && code == 200) {
                    if (presenter != null) {
                        presenter.markBoxBound(boxUuid);
                    }
                    if (loadingContentView != null) {
                        loadingContentView.setText(R.string.finishing_initialize);
                    }
                    // Registration happens before the token service starts, so a token written by
                    // the service is not missed.
                    if (contentObserver != null && !observerRegistered) {
                        observerRegistered = true;
                        getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, contentObserver);
                    }
                    startTokenService();
                } else {
                    setLoadingState(true);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores taps while loading, because setLoadingState(false) has made the container
        // unclickable.
        if (view != null && view.getId() == R.id.loading_button_container) {
            if (bluetooth) {
                if (passwordBridge != null) {
                    setLoadingState(false);
                    passwordBridge.notifyPasswordInput(this.password);
                }
            } else {
                if (presenter != null) {
                    setLoadingState(false);
                    // With no password in the intent, the presenter connects using only the BLE
                    // key and IV.
                    if (null == this.password) {
                        presenter.connectBoxByBle(this.baseUrl, this.bleKey, this.bleIv);
                    } else {
                        presenter.connectBoxWithPassword(this.baseUrl, this.password, this.bleKey, this.bleIv);
                    }
                }
            }
        }
    }

    /**
     * Acts only in bluetooth mode. As in onCodeReceived, a code of 200 is handled as success and
     * any other code restores the idle button.
     */
    @Override
    public void onPasswordError(int code) {
        if (this.handler != null && bluetooth) {
            handler.post(() -> {
                if (code == 200) {
                    if (presenter != null) {
                        presenter.markBoxBound(boxUuid);
                    }
                    if (loadingContentView != null) {
                        loadingContentView.setText(R.string.finishing_initialize);
                    }
                    if (contentObserver != null && !observerRegistered) {
                        observerRegistered = true;
                        getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, contentObserver);
                    }
                    startTokenService();
                } else {
                    setLoadingState(true);
                }
            });
        }
    }

    /**
     * Closes the screen on the handler's thread once the bridge reports the password step done.
     */
    @Override
    public void onPasswordFinished() {
        if (this.handler != null) {
            handler.post(this::finish);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive. It
     * handles no message types, and posted runnables run without passing through handleMessage.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<BritetraSpaceInitActivity> activityRef;

        public ActivityHandler(BritetraSpaceInitActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BritetraSpaceInitActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return ;
            }
            switch (msg.what) {
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
