/*
 * A tap on join parses the pasted link and starts a chain of presenter callbacks. onBoxKeyChecked
 * passes the checked key to bindByInvite, onInviteResult reports only failures, and onBoxSelected
 * starts the token fetch in the service. A content observer on the box database is registered in
 * onBoxSelected and dropped on the first change that finds a valid token, or on destroy. It moves
 * the flow on by asking the presenter to force expiry, and onTokenExpired then closes the screen.
 * Every failure goes through fail, which reopens the form.
 */
package xyz.britetra.space.ui.authorization;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import xyz.britetra.space.BritetraSpaceService;
import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.InviteParams;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.presenter.InviteBindPresenter;

/**
 * Joins a box as the member an invite link names. The box's public key is fetched and must match
 * the fingerprint the link carries; the join then stores the box (bind "-1"), its token is fetched
 * through BritetraSpaceService, and the box becomes the one in use. Ends with RESULT_OK.
 */
public class GranteeLoginActivity extends AbsActivity<InviteBindPresenter.BoxBindView, InviteBindPresenter> implements
        InviteBindPresenter.BoxBindView, View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private EditText linkInput;
    private EditText nicknameInput;
    private TextView hintView;
    private Button joinButton;

    private InviteParams inviteParams;
    private ContentObserver tokenObserver;
    private boolean observerRegistered;

    @Override
    public InviteBindPresenter createPresenter() {
        return new InviteBindPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_grantee_login);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        linkInput = findViewById(R.id.grantee_invite_link);
        nicknameInput = findViewById(R.id.grantee_nickname);
        hintView = findViewById(R.id.grantee_hint);
        joinButton = findViewById(R.id.grantee_join);
    }

    @Override
    public void initData() {
        // The handler on the main looper makes onChange run on the UI thread, the same thread that
        // registers and unregisters the observer. The observerRegistered check drops a change
        // still queued after unregistering. The token check ignores changes made while the
        // presenter still finds no valid token.
        tokenObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                if (observerRegistered && presenter != null && presenter.isTokenValid()) {
                    unregisterObserver();
                    presenter.forceExpire();
                }
            }
        };
    }

    @Override
    public void initTitle() {
        titleView.setText(R.string.login_more_space);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.grantee_join) {
            Uri link = Uri.parse(linkInput.getText().toString().trim());
            inviteParams = link.isHierarchical() ? new InviteParams(link.getQueryParameter("subdomain"), link.getQueryParameter("invitecode"),
                    link.getQueryParameter("keyfingerprint"), link.getQueryParameter("aoid")) : null;
            if (inviteParams == null || TextUtils.isEmpty(inviteParams.getInviteCode()) || TextUtils.isEmpty(inviteParams.getSubDomain())
                    || TextUtils.isEmpty(inviteParams.getKeyFingerPrint())) {
                hintView.setText(R.string.grantee_link_invalid);
                return;
            }
            hintView.setText("");
            // The button stays disabled until fail runs, so a second tap cannot start a parallel
            // join.
            joinButton.setEnabled(false);
            showLoading(null);
            presenter.requestInviteInfo(inviteParams);
        }
    }

    /**
     * Posts to the UI thread so presenter callbacks on any thread can call it, and reopens the
     * form for another try with the given message.
     */
    private void fail(int message) {
        runOnUiThread(() -> {
            dismissLoading();
            joinButton.setEnabled(true);
            hintView.setText(message);
        });
    }

    /**
     * Clearing the flag before unregistering means repeated calls, from the observer and from
     * onDestroy, do nothing after the first.
     */
    private void unregisterObserver() {
        if (observerRegistered) {
            observerRegistered = false;
            getContentResolver().unregisterContentObserver(tokenObserver);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterObserver();
        super.onDestroy();
    }

    /**
     * Carries the box's public key when its fingerprint matches the invite, null otherwise.
     */
    @Override
    public void onBoxKeyChecked(String publicKey) {
        if (publicKey == null) {
            fail(R.string.grantee_key_refused);
        } else {
            presenter.bindByInvite(inviteParams, publicKey, nicknameInput.getText().toString().trim());
        }
    }

    @Override
    public void onInviteResult(boolean success, String code, String message) {
        // A successful join does nothing here; the flow continues only when onBoxSelected is
        // called.
        if (!success) {
            fail(R.string.grantee_join_failed);
        }
    }

    /**
     * The joined box is stored without a token yet: one is fetched, and the box is made the one in
     * use once the token is in.
     */
    @Override
    public void onBoxSelected(String boxUuid) {
        runOnUiThread(() -> {
            // Keeps the same observer from being registered twice if onBoxSelected is called
            // again.
            if (!observerRegistered) {
                observerRegistered = true;
                getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, tokenObserver);
            }
            Intent intent = new Intent(this, BritetraSpaceService.class);
            intent.setAction(BritetraSpaceService.ACTION_TOKEN);
            intent.putExtra("box_uuid", boxUuid);
            intent.putExtra("box_bind", "-1");
            startService(intent);
        });
    }

    @Override
    public void onTokenExpired() {
        runOnUiThread(() -> {
            dismissLoading();
            setResult(RESULT_OK);
            finish();
        });
    }
}
