/*
 * Lets the user pick which backup folder to restore from and hands that choice, with the folder's
 * member list, back to the caller as the activity result. The caller passes the folder list and
 * the current folder name as extras. readIntentData copies them into sourceList and currentSource,
 * and initData asks the presenter to split the list into one own-box entry, shown in a fixed row,
 * and other-box entries, shown in the RecyclerView. An other-box folder needs a security password
 * before its members are loaded. The own-box folder loads with no password through
 * RestoreSourceCallback. Picking the folder that is already selected closes the screen without
 * setting a result.
 */
package xyz.britetra.space.ui.mine.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.RestoreSourceAdapter;
import xyz.britetra.space.presenter.RestoreSourcePresenter;
import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreUsersResponseBody;
import xyz.britetra.space.network.backup.RestoreUsersListener;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.TitleBarWithSelect;
import xyz.britetra.space.view.dialog.DialogHelper;
import xyz.britetra.space.view.dialog.SecurityPwdVerifyDialog;

/**
 * Every layout and view field is bound in initView, so initData and the click handlers rely on
 * initView having run first.
 */
public class RestoreSourceActivity extends AbsActivity<Object,RestoreSourcePresenter> implements BaseView {

    private TitleBarWithSelect titleBar;
    private LinearLayout contentLayout;
    private RelativeLayout emptyLayout;
    private TextView selfFolderNameText;
    private ImageView selfCheckState;
    private TextView selfTitleText;
    private LinearLayout selfItemLayout;
    private ImageView splitImage;
    private RecyclerView recyclerView;
    private RestoreSourceAdapter adapter;
    private SecurityPwdVerifyDialog pwdVerifyDialog;

    /**
     * Starts empty rather than null, so initData can call isEmpty even when the caller sent no
     * list.
     */
    private List<RestoreDataBean> sourceList = new ArrayList<>();
    /**
     * May be null when the extra is missing; folderName.equals(null) is then false, so no row gets
     * the check mark.
     */
    private String currentSource;

    /**
     * The list is cast to Serializable, so the caller must pass a serializable List such as
     * ArrayList or the cast throws. The caller's onActivityResult sees request code 11 and reads
     * selectSource, userList and, on the password path, securityPassword.
     */
    public static void launchForResult(Activity activity, List<RestoreDataBean> sourceList, String currentSource) {
        Intent intent = new Intent(activity, RestoreSourceActivity.class);
        intent.putExtra("sourceList", (Serializable) sourceList);
        intent.putExtra("currentSource", currentSource);
        activity.startActivityForResult(intent, 11);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_restore_source);
        titleBar = findViewById(R.id.title_bar);
        contentLayout = findViewById(R.id.layout_content);
        emptyLayout = findViewById(R.id.layout_empty);
        selfFolderNameText = findViewById(R.id.tv_self_folder_name);
        selfCheckState = findViewById(R.id.img_self_check_state);
        selfTitleText = findViewById(R.id.tv_title_self);
        splitImage = findViewById(R.id.img_split);
        selfItemLayout = findViewById(R.id.layout_self_item);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new RestoreSourceAdapter(this);
        // Handles taps on other-box rows; bean.isSelect marks the row that is already chosen,
        // which just closes without a result.
        adapter.setOnSourceSelectListener(new RestoreSourceAdapter.OnSourceSelectListener() {
            @Override
            public void onSourceSelected(RestoreDataBean bean) {
                if (bean.isSelect) {
                    finish();
                } else {
                    // The dialog is kept in a field so the nested callbacks can dismiss it; each
                    // tap on an unselected row builds a new one and replaces the field.
                    pwdVerifyDialog = DialogHelper.createPwdVerifyDialog(RestoreSourceActivity.this,
                            new SecurityPwdVerifyDialog.PwdVerifyListener() {
                                @Override
                                public void verifyPassword(String password,
                                                           SecurityPwdVerifyDialog.PwdResultCallback watchResult) {
                                    // Every branch of the listener below calls dismissLoading
                                    // first, so the spinner is cleared on both success and
                                    // failure.
                                    showLoading("");
                                    presenter.getRestoreUsers(bean.folderName, password, new
                                            RestoreUsersListener() {

                                                @Override
                                                public void onUsersLoaded(RestoreUsersResponseBody restoreUsersResponseBody) {
                                                    dismissLoading();
                                                    LogUtil.debug("zfy", "get restore users success");
                                                    //加载成员列表
                                                    if (restoreUsersResponseBody != null
                                                            && restoreUsersResponseBody.results != null
                                                            && restoreUsersResponseBody.results.userList != null) {
                                                        // The dialog is closed and the result set only when
                                                        // the body, results and userList are all non-null;
                                                        // an empty but non-null list still counts as
                                                        // success.
                                                        pwdVerifyDialog.dismiss();
                                                        LogUtil.debug("zfy", "user size=" +
                                                                restoreUsersResponseBody.results.userList.size());
                                                        // Reuses the launching intent, so the result also
                                                        // carries the original sourceList and currentSource
                                                        // extras next to the new ones.
                                                        Intent intent = getIntent();
                                                        intent.putExtra("selectSource", bean);
                                                        intent.putExtra("userList",
                                                                (Serializable) restoreUsersResponseBody.results.userList);
                                                        // The verified password goes back with the members,
                                                        // so the caller does not need to ask for it again.
                                                        intent.putExtra("securityPassword", password);
                                                        setResult(Activity.RESULT_OK, intent);
                                                        finish();
                                                    } else {
                                                        // Any null level in the response leaves the activity
                                                        // open with a toast asking the user to pick another
                                                        // backup.
                                                        ToastUtil.showToast(RestoreSourceActivity.this,
                                                                "当前备份文件没有成员数据，请重新选择",
                                                                false);
                                                        pwdVerifyDialog.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onUsersLoadFailed(String message) {
                                                    dismissLoading();
                                                    // The failure message is compared as a string with
                                                    // "1028"; on a match the code is passed to the
                                                    // dialog through watchResult and the dialog stays
                                                    // open, otherwise it closes after a toast that
                                                    // includes the message.
                                                    if (String.valueOf(1028).equals(message)) {
                                                        watchResult.onResult(1028);
                                                    } else {
                                                        ToastUtil.showToast(RestoreSourceActivity.this,
                                                                "该备份文件数据异常，请切换:" + message,
                                                                false);
                                                        pwdVerifyDialog.dismiss();
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onAttemptsUsedUp() {
                                    // Once the dialog reports no attempts left it is closed and a
                                    // notice dialog replaces it; that notice's button handler does
                                    // nothing.
                                    pwdVerifyDialog.dismiss();
                                    DialogHelper.showNoticeDialog(RestoreSourceActivity.this,
                                            getResources().getString(R.string.password_error),
                                            getResources().getString(R.string.password_over_limit),
                                            null,
                                            (dialog, which) -> {});
                                }

                                // Cancelling the password dialog leaves this screen open with
                                // nothing selected.
                                @Override
                                public void onCancel() {

                                }
                            });
                    pwdVerifyDialog.show();
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The row divider is 1dp, rounded to whole pixels.
        recyclerView.addItemDecoration(new LineItemDecoration(RecyclerView.VERTICAL,
                Math.round(getResources().getDimension(R.dimen.dp_1)),
                getResources().getColor(R.color.white_fff7f7f9)));
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void readIntentData() {
        currentSource = getIntent().getStringExtra("currentSource");
        // Unchecked cast of the extra; a missing extra leaves sourceList empty and initData shows
        // the empty layout.
        List<RestoreDataBean> list = (List<RestoreDataBean>) getIntent().getSerializableExtra("sourceList");
        if (list != null) {
            sourceList.addAll(list);
        }
    }

    @Override
    public void initData() {
        titleBar.setTitle(getResources().getString(R.string.choose_restore_source));
        // With no sources only the empty layout is shown. The self-row click listener below is
        // still attached.
        if (sourceList.isEmpty()) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            // The presenter chooses which entry belongs to this box; null means none does.
            RestoreDataBean selfSource = presenter.getSelfSource(sourceList);
            if (selfSource != null) {
                // Folder names are shown with a leading "/", for example "/backup1".
                selfFolderNameText.setText("/" + selfSource.folderName);
                if (selfSource.folderName.equals(currentSource)) {
                    selfCheckState.setVisibility(View.VISIBLE);
                }
            } else {
                // With no own-box entry the title, row and split image all disappear, leaving only
                // the list.
                selfTitleText.setVisibility(View.GONE);
                selfItemLayout.setVisibility(View.GONE);
                splitImage.setVisibility(View.GONE);
            }
            List<RestoreDataBean> otherBoxSource = presenter.getOtherBoxSource(sourceList);
            // Together with the branch above, the split image stays visible only when there is
            // both an own-box entry and at least one other-box entry.
            if (otherBoxSource.isEmpty()) {
                splitImage.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // Entries are appended straight to the adapter's items list and a full refresh
                // follows.
                adapter.items.addAll(otherBoxSource);
                adapter.notifyDataSetChanged();
            }
        }

        selfItemLayout.setOnClickListener(view -> {
            // The own-box entry is looked up again on each tap rather than cached, so a null
            // result makes the tap do nothing.
            RestoreDataBean selfSource = presenter.getSelfSource(sourceList);
            if (selfSource != null) {
                selfFolderNameText.setText("/" + selfSource.folderName);
                if (selfSource.folderName.equals(currentSource)) {
                    // Tapping the folder that is already current closes without setting a result,
                    // so the caller keeps its selection.
                    finish();
                } else {
                    showLoading("");
                    // A null password is sent for the own-box folder, and the result is handled by
                    // RestoreSourceCallback instead of an inline listener.
                    presenter.getRestoreUsers(selfSource.folderName, null, new RestoreSourceCallback(RestoreSourceActivity.this, selfSource));
                }
            }
        });
    }

    @Override
    public void bindListeners() {
    }

    @Override
    public RestoreSourcePresenter createPresenter() {
        return new RestoreSourcePresenter();
    }
}
