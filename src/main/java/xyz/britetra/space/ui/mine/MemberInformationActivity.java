/*
 * Shows one space member's details and, depending on the caller's peek_state, offers to delete the
 * member and to resend an invite. The member is looked up by the uuid extra through
 * UserManagePresenter in onStart, and the presenter reports back through onInviteLink and
 * onUserRemoved. A confirmed delete disables the button, shows loading and calls removeUser. On
 * success the code either unbinds the client (state 1) or removes the active box (state 3), then
 * polls once a second through ActivityHandler until the presenter no longer finds the user or box.
 * It then finishes, or for state 3 opens BritetraMainActivity; the handler lives from initData
 * until onDestroy.
 */
package xyz.britetra.space.ui.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.BritetraBoxBaseInfo;
import xyz.britetra.space.bean.BritetraUser;
import xyz.britetra.space.presenter.UserManagePresenter;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.view.BottomDialog;
import xyz.britetra.space.view.dialog.invite.InviteDialog;

public class MemberInformationActivity extends AbsActivity<UserManagePresenter.UserManageView, UserManagePresenter>
        implements UserManagePresenter.UserManageView, View.OnClickListener{
    /**
     * Runs the one-second polling loops on the looper of the thread that created it. It keeps only
     * a weak reference, so a queued delayed message does not keep the activity reachable; once the
     * activity is collected, messages fall through to the default handling and the loop stops.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<MemberInformationActivity> activityRef;

        public ActivityHandler(MemberInformationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MemberInformationActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }

            Bundle data = msg.peekData();
            switch (msg.what) {
                // polls until the active box is removed
                case 1: {
                    // Message 1 carries the removed box's uuid and bind value in its Bundle. If
                    // either is missing or the presenter is gone, the box counts as deleted, so
                    // the loop ends at once instead of polling for something it cannot check.
                    String boxUuid = null;
                    String boxBind = null;
                    if (data != null) {
                        boxUuid = data.getString("box_uuid", null);
                        boxBind = data.getString("box_bind", null);
                    }

                    boolean isDelete = true;
                    if (boxUuid != null && boxBind != null) {
                        UserManagePresenter presenter = activity.presenter;
                        if (presenter != null) {
                            isDelete = !presenter.isBoxExist(boxUuid, boxBind);
                        }
                    }

                    if (isDelete) {
                        activity.goToMainAfterDelete();
                    } else {
                        // Not yet removed: the same Bundle is sent again after 1000 ms. There is
                        // no retry limit; the loop ends only when the box is gone or onDestroy
                        // clears the queue.
                        Message checkMsg = this.obtainMessage(1);
                        checkMsg.setData(data);
                        this.sendMessageDelayed(checkMsg, 1000L);
                    }
                    break;
                }
                // polls until the member is removed
                case 2: {
                    // Message 2 needs no payload because it checks activity.memberUuid directly. A
                    // null presenter counts as deleted, so the loop cannot keep spinning without a
                    // way to check.
                    boolean isDeleteMember = true;
                    UserManagePresenter presenter = activity.presenter;
                    if (presenter != null) {
                        isDeleteMember = !presenter.isUserExist(activity.memberUuid);
                    }

                    if (isDeleteMember) {
                        activity.finishAfterDelete();
                    } else {
                        this.sendEmptyMessageDelayed(2, 1000L);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // basic views
    private ImageButton backButton;
    private TextView titleText;

    private LinearLayout nicknameContainer;
    private TextView nicknameText;
    private TextView memberIdText;
    private TextView usedSizeText;
    private TextView bindPhoneText;
    private View split1;
    private Button deleteMemberButton;

    private View split2;
    private LinearLayout inviteAgainContainer;
    private View split3;

    private InviteDialog inviteDialog;
    private TextView deleteContentText;
    private Button deleteConfirmButton;
    private Button deleteCancelButton;
    private Dialog deleteDialog;

    /**
     * Created in initData and set to null in onDestroy; the presenter callbacks test it for null
     * to tell whether the activity is still alive.
     */
    private ActivityHandler handler;

    /**
     * Client uuid of this device's user, passed along with memberUuid to findUser.
     */
    private String localUserId;
    private String memberUuid;
    /**
     * Chooses which actions are shown and what follows a delete. Value 1 shows delete and
     * invite-again and unbinds the client; 3 shows only delete and removes the active box. Any
     * other value, including the default 0, hides both.
     */
    private int peekState;
    /**
     * Loaded in onStart; while it is null, the invite-again and delete-confirm clicks do nothing.
     */
    private BritetraUser member;

    @Override
    public void initView() {
        setContentView(R.layout.activity_member_information);
        backButton = findViewById(R.id.back);
        titleText = findViewById(R.id.title);
        nicknameContainer = findViewById(R.id.member_nickname_container);
        nicknameText = findViewById(R.id.member_nickname);
        memberIdText = findViewById(R.id.member_id);
        usedSizeText = findViewById(R.id.member_used_size);
        bindPhoneText = findViewById(R.id.member_bind_phone);
        split1 = findViewById(R.id.split_1);
        deleteMemberButton = findViewById(R.id.delete_member);
        split2 = findViewById(R.id.split_2);
        inviteAgainContainer = findViewById(R.id.invite_again_container);
        split3 = findViewById(R.id.split_3);

        // The delete confirmation is inflated without a parent and hosted in a BottomDialog. It is
        // not cancelable, so it closes only through the confirm or cancel button, both handled in
        // onClick.
        inviteDialog = new InviteDialog(this);

        View deleteDialogView = LayoutInflater.from(this).inflate(R.layout.britetra_space_delete_dialog, null);
        deleteContentText = deleteDialogView.findViewById(R.id.delete_content);
        deleteConfirmButton = deleteDialogView.findViewById(R.id.delete_confirm);
        deleteCancelButton = deleteDialogView.findViewById(R.id.delete_cancel);
        deleteDialog = new BottomDialog(this);
        deleteDialog.setCancelable(false);
        deleteDialog.setContentView(deleteDialogView);
    }

    @Override
    public void initData() {
        // Created before any presenter callback can arrive; without it, onUserRemoved and
        // onInviteLink only re-enable their buttons.
        handler = new ActivityHandler(this);
        localUserId = AlarmDbUtil.getClientUuid(getApplicationContext());
        parseIntent(getIntent());
    }

    @Override
    public void bindData() {
        titleText.setText(R.string.member_information);
        deleteContentText.setText(R.string.delete_member_content);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        nicknameContainer.setOnClickListener(this);
        deleteMemberButton.setOnClickListener(this);
        inviteAgainContainer.setOnClickListener(this);
        deleteConfirmButton.setOnClickListener(this);
        deleteCancelButton.setOnClickListener(this);
        // Visibility depends on peekState, which parseIntent sets in initData, so this needs
        // initData to have run first.
        updateViewsVisibility();
    }

    @Override
    public UserManagePresenter createPresenter() {
        return new UserManagePresenter();
    }

    @Override
    protected void setStatusBar() {
        // The base status bar setup runs first, then the color is replaced with white.
        super.setStatusBar();
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    private void parseIntent(Intent intent) {
        // A null intent falls back to the one that started the activity. Fields are overwritten
        // only when their extra is present, so a new intent without peek_state keeps the previous
        // state.
        if (intent == null) {
            intent = getIntent();
        }
        if (intent != null) {
            if (intent.hasExtra("uuid")) {
                memberUuid = intent.getStringExtra("uuid");
            }
            if (intent.hasExtra("peek_state")) {
                peekState = intent.getIntExtra("peek_state", 0);
            }
        }
    }

    private void updateViewsVisibility() {
        // Each view is null-checked, so a call made before initView has found the views skips them
        // instead of throwing.
        switch (peekState) {
            case 1:
                if (split1 != null) {
                    split1.setVisibility(View.VISIBLE);
                }
                if (deleteMemberButton != null) {
                    deleteMemberButton.setVisibility(View.VISIBLE);
                }
                if (split2 != null) {
                    split2.setVisibility(View.VISIBLE);
                }
                if (inviteAgainContainer != null) {
                    inviteAgainContainer.setVisibility(View.VISIBLE);
                }
                if (split3 != null) {
                    split3.setVisibility(View.VISIBLE);
                }
                break;
            // State 3 keeps the delete action but hides invite-again and the separator below it.
            case 3:
                if (split1 != null) {
                    split1.setVisibility(View.VISIBLE);
                }
                if (deleteMemberButton != null) {
                    deleteMemberButton.setVisibility(View.VISIBLE);
                }
                if (split2 != null) {
                    split2.setVisibility(View.VISIBLE);
                }
                if (inviteAgainContainer != null) {
                    inviteAgainContainer.setVisibility(View.GONE);
                }
                if (split3 != null) {
                    split3.setVisibility(View.GONE);
                }
                break;
            default:
                if (split1 != null) {
                    split1.setVisibility(View.GONE);
                }
                if (deleteMemberButton != null) {
                    deleteMemberButton.setVisibility(View.GONE);
                }
                if (split2 != null) {
                    split2.setVisibility(View.GONE);
                }
                if (inviteAgainContainer != null) {
                    inviteAgainContainer.setVisibility(View.GONE);
                }
                if (split3 != null) {
                    split3.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void showDeleteDialog() {
        if (deleteDialog != null && !deleteDialog.isShowing()) {
            // The window is sized after show() to full width and content height, so the bottom
            // dialog spans the screen.
            deleteDialog.show();
            Window deleteDialogWindow = deleteDialog.getWindow();
            if (deleteDialogWindow != null) {
                deleteDialogWindow.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    private void finishAfterDelete() {
        // Both exit paths undo what delete_confirm set up, the loading indicator and the disabled
        // delete button, before leaving.
        dismissLoading();
        deleteMemberButton.setClickable(true);
        finish();
    }

    private void goToMainAfterDelete() {
        dismissLoading();
        deleteMemberButton.setClickable(true);
        // State 3 removes the active box, so the user is sent to BritetraMainActivity instead of
        // back to the previous screen.
        Intent intent = new Intent(this, BritetraMainActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads uuid and peek_state and refreshes the action views; member details are reloaded
        // in onStart.
        parseIntent(intent);
        updateViewsVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (presenter != null) {
            // Runs on every onStart, so returning from the nickname editor shows the updated name.
            // If findUser returns null, the text views keep their previous content.
            member = presenter.findUser(memberUuid, localUserId);
            if (member != null) {
                nicknameText.setText(member.getNickName());
                memberIdText.setText(member.getUserId());
                usedSizeText.setText(FormatUtil.formatSize(member.getUsedSize(), "%.1f", 1000));
                bindPhoneText.setText(member.getPhoneModel());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUpHelper.onPageStart("mine.memberInfo");
    }

    @Override
    protected void onPause() {
        // Page end is logged before super.onPause(), pairing with onPageStart in onResume.
        LogUpHelper.onPageEnd("mine.memberInfo");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Dropping all queued messages stops both polling loops, and clearing the field makes
            // later presenter callbacks take their no-handler branch.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInviteLink(boolean full, String inviteQuery) {
        if (handler != null) {
            // The result is handled on the handler's looper, and the container, disabled when the
            // request was sent, is re-enabled on every path. A link is shown when the space is
            // full or a query came back, with showInvite receiving !full. Example: full=false with
            // a query shows the invite; full=false with a null query shows the failure toast.
            handler.post(() -> {
                inviteAgainContainer.setClickable(true);
                if (full || inviteQuery != null) {
                    if (inviteDialog != null) {
                        inviteDialog.showInvite(!full, inviteQuery);
                        return;
                    }
                }
                showImageTextToast(R.drawable.toast_wrong, R.string.invite_fail_hint);
            });
        } else {
            inviteAgainContainer.setClickable(true);
        }
    }

    @Override
    public void onUserRemoved(boolean result) {
        if (handler != null) {
            handler.post(() -> {
                // On success the follow-up depends on peekState. If unbindClient or
                // removeActiveBox returns null, the code leaves at once instead of polling.
                // Otherwise it starts loop 2 for the member, or loop 1 with the box's uuid and
                // bind. Other states cannot reach this point from the screen, because the delete
                // button is hidden for them.
                if (result) {
                    switch (peekState) {
                        case 1: {
                            BritetraBoxBaseInfo baseInfo = null;
                            if (presenter != null) {
                                baseInfo = presenter.unbindClient(memberUuid);
                            }
                            if (baseInfo != null && handler != null) {
                                handler.sendEmptyMessage(2);
                            } else {
                                finishAfterDelete();
                            }
                            break;
                        }
                        case 3: {
                            BritetraBoxBaseInfo baseInfo = null;
                            if (presenter != null) {
                                baseInfo = presenter.removeActiveBox();
                            }

                            if (baseInfo != null && handler != null) {
                                Message message = handler.obtainMessage(1);
                                Bundle data = new Bundle();
                                data.putString("box_uuid", baseInfo.getBoxUuid());
                                data.putString("box_bind", baseInfo.getBoxBind());
                                message.setData(data);
                                handler.sendMessage(message);
                            } else {
                                goToMainAfterDelete();
                            }
                            break;
                        }
                    }
                } else {
                    // On failure the loading indicator and the disabled button are restored so the
                    // user can try again.
                    dismissLoading();
                    deleteMemberButton.setClickable(true);
                    showImageTextToast(R.drawable.toast_wrong, R.string.delete_fail);
                }
            });
        } else {
            dismissLoading();
            deleteMemberButton.setClickable(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.member_nickname_container:
                // Opens the editor in nickname mode (type 1) for this member; user_uuid tells the
                // editor which user to update.
                Intent nickIntent = new Intent(MemberInformationActivity.this, NickOrSignatureEditActivity.class);
                nickIntent.putExtra("type", 1);
                nickIntent.putExtra("user_uuid", memberUuid);
                startActivity(nickIntent);
                break;
            case R.id.delete_member:
                LogUpHelper.onEvent(MemberInformationActivity.this, "mine.click.deleteMembers");
                showDeleteDialog();
                break;
            case R.id.invite_again_container:
                LogUpHelper.onEvent(MemberInformationActivity.this, "mine.click.againInvite");
                if (presenter != null && member != null) {
                    // Disabled until onInviteLink re-enables it, so repeated taps do not request
                    // several links.
                    inviteAgainContainer.setClickable(false);
                    presenter.generateInviteLink(member.getUserId());
                }
                break;
            case R.id.delete_confirm:
                dismissDeleteDialog();
                // Removal starts only when the member was loaded. The delete button stays disabled
                // and loading stays up until onUserRemoved or a finish path restores them.
                if (presenter != null && member != null) {
                    showLoading("");
                    deleteMemberButton.setClickable(false);
                    presenter.removeUser(member.getUserId());
                }
                break;
            case R.id.delete_cancel:
                dismissDeleteDialog();
                break;
            default:
                break;
        }
    }
}
