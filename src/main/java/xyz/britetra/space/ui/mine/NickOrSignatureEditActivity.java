/*
 * Edits either a nickname (type 1) or a personal signature (any other type), for the current user
 * or, when user_uuid is given, for that member. initData reads the intent, and bindData loads the
 * existing text through UserInfoPresenter and sets the length limit. A TextWatcher filters and
 * truncates input as it is typed. The done button sends the text to the presenter, which answers
 * through onEditResult.
 */
package xyz.britetra.space.ui.mine;

import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.presenter.UserInfoPresenter;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.view.TitleBarWithSelect;

public class NickOrSignatureEditActivity extends AbsActivity<UserInfoPresenter.UserInfoView, UserInfoPresenter>
    implements UserInfoPresenter.UserInfoView {
    private TitleBarWithSelect titleBar;
    private EditText contentEdit;
    private TextView doneButton;
    private TextView hintText;

    private int editType;
    private String localUserId;
    private String userUuid;
    private int maxLength;
    private String originalText;
    private String pageEventName;

    @Override
    public void initView() {
        setContentView(R.layout.activity_nick_or_singature_edit);
        titleBar = findViewById(R.id.title_bar);
        contentEdit = findViewById(R.id.et_content);
        doneButton = findViewById(R.id.btn_done);
        hintText = findViewById(R.id.et_hint);

        // setText inside the watcher re-enters these callbacks, so each branch rewrites the text
        // only when it actually has something to change.
        contentEdit.addTextChangedListener(new TextWatcher() {
                        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText= contentEdit.getText().toString();
                // nicknames only keep the allowed characters
                if(editType == 1){
                    String content = StringUtils.filterString(currentText, "[^(a-zA-Z0-9\\u4e00-\\u9fa5\\`~!@#$%^&*()-_+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？)]");
                    // The equals check ends the loop; without it, setText would re-trigger
                    // onTextChanged forever. After a rewrite the caret moves to the end.
                    if(!currentText.equals(content)){
                        contentEdit.setText(content);
                        contentEdit.setSelection(content.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // maxLength is 24 for nicknames and 120 for signatures. Example: pasting 130
                // characters into a signature keeps the first 120, puts the caret at 120 and shows
                // the over-limit toast. The re-entered call then sees length 120 and does nothing.
                if (s.length()>maxLength){
                    doneButton.setVisibility(View.VISIBLE);
                    contentEdit.setText(s.subSequence(0,maxLength));
                    Selection.setSelection((contentEdit.getText()),maxLength);
                    showImageTextToast(R.drawable.toast_refuse, R.string.over_maxcount);
                }
            }
        });
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void initData() {
        localUserId = AlarmDbUtil.getClientUuid(getApplicationContext());
        // userUuid stays null unless the extra is present, and null means the current user.
        // editType defaults to 1, so a missing type opens the nickname editor.
        userUuid = null;
        Intent intent = getIntent();
        if(intent != null) {
            editType = intent.getIntExtra("type", 1);
            if (intent.hasExtra("user_uuid")) {
                userUuid = intent.getStringExtra("user_uuid");
            }
            if(editType == 1){
                pageEventName = "mine.changeNickName";
            }else{
                pageEventName = "mine.changeSignature";
            }
        }
    }

    @Override
    public void bindData() {
        UserInfo userInfo;
        if(userUuid == null) {
            userInfo = presenter.getCurrentUserInfo();
        }else{
            userInfo = presenter.getUserInfo(userUuid);

        }
        if(editType == 1){
            if(userInfo != null) {
                originalText = userInfo.getNickName();
            }
            titleBar.setTitle(getResources().getString(R.string.nick_name));
            contentEdit.setHint(getResources().getString(R.string.nick_hint));
            hintText.setVisibility(View.VISIBLE);
            // The limit is set before the original text goes into the field, so the watcher
            // truncates against the right maximum.
            maxLength = 24;
        }else{
            if(userInfo != null) {
                originalText = userInfo.getSignature();
            }
            titleBar.setTitle(getResources().getString(R.string.personal_signature));
            contentEdit.setHint(getResources().getString(R.string.signature_hint));
            hintText.setVisibility(View.GONE);
            maxLength = 120;
        }
        // An empty or missing original leaves the field blank so the hint shows.
        if(!TextUtils.isEmpty(originalText)){
            contentEdit.setText(originalText);
        }
    }

    @Override
    public void bindListeners() {
        doneButton.setOnClickListener(v -> {
            String newContent = contentEdit.getText().toString();
            // Empty input is rejected before any loading indicator is shown, so nothing is sent to
            // the presenter.
            if(TextUtils.isEmpty(newContent)) {
                showImageTextToast(R.drawable.toast_wrong,R.string.empty_input_warning);
            }else{
                showLoading("");
                // Edits of the local user, whether by a null userUuid or one equal to the client
                // id, go through updateCurrentUserInfo; any other uuid is treated as a member
                // edit.
                if(userUuid == null || userUuid.equals(localUserId)) {
                    presenter.updateCurrentUserInfo(this, newContent, editType);
                }else {
                    presenter.updateMemberInfo(userUuid, newContent, editType);
                }
            }
        });
    }

    @Override
    public UserInfoPresenter createPresenter() {
        return new UserInfoPresenter();
    }

    @Override
    public void onEditResult(boolean result, String errorMsg) {
        // Closes the loading shown by the done button. The screen finishes only on success, so a
        // failed edit can be retried.
        dismissLoading();
        showImageTextToast( (result ? R.drawable.toast_right : R.drawable.toast_wrong),
                (result ? R.string.modify_success : R.string.modify_userinfo_failed));
        if(result) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pageEventName is set only when an intent was present, so without one both page logging
        // calls are skipped.
        if(!TextUtils.isEmpty(pageEventName)) {
            LogUpHelper.onPageStart(pageEventName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!TextUtils.isEmpty(pageEventName)) {
            LogUpHelper.onPageEnd(pageEventName);
        }
    }
}
