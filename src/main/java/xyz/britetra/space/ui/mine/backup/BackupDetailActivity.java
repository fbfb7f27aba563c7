/*
 * Keeps the user's restore choice between screens. The presenter fills sourceList with the backup
 * sources. The chosen source, its password and its member list come back as activity results, and
 * each new choice goes to the presenter through setRestoreUsers before the two summary rows are
 * redrawn. The presenter holds which member ids are selected, so the member count and the restore
 * check ask it rather than userList. Pressing restore opens the strategy dialog with a
 * RestoreStrategyCallback bound to this activity, and progress comes back through
 * showRestoreState.
 */
package xyz.britetra.space.ui.mine.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreUserBean;
import xyz.britetra.space.presenter.BackupDetailPresenter;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.view.TitleBarWithSelect;
import xyz.britetra.space.view.dialog.DialogHelper;

/**
 * Restores members from a backup on the box in use: the backup is chosen in RestoreSourceActivity,
 * its members in RestoreUserActivity, and what to do with members the box already holds in
 * RestoreStrategyDialog.
 */
public class BackupDetailActivity extends AbsActivity<BackupDetailPresenter.BackupDetailView, BackupDetailPresenter>
        implements BackupDetailPresenter.BackupDetailView, View.OnClickListener {

    private TitleBarWithSelect titleBar;
    private TextView sourceText;
    private TextView usersText;
    private TextView stateText;

    /**
     * Refreshed in place by onSourcesLoaded and handed to the source chooser; the list object
     * itself is never replaced.
     */
    final List<RestoreDataBean> sourceList = new ArrayList<>();
    /**
     * Replaced whole by each accepted result; each member's selected flag decides which names the
     * strategy dialog lists.
     */
    private List<RestoreUserBean> userList = new ArrayList<>();
    /**
     * Set only from the result that carries a source, so it stays when only the members are chosen
     * again.
     */
    private String securityPassword;
    /**
     * Null until a source comes back; while null, the member row does nothing and restore shows a
     * toast.
     */
    RestoreDataBean restoreData;

    @Override
    public void initView() {
        setContentView(R.layout.activity_backup_detail);
        titleBar = findViewById(R.id.title_bar);
        sourceText = findViewById(R.id.tv_source);
        usersText = findViewById(R.id.tv_users);
        stateText = findViewById(R.id.tv_restore_state);
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void bindData() {
        titleBar.setTitle(R.string.restore_backup);
        showChoice();
    }

    @Override
    public void loadData() {
        presenter.loadSources();
    }

    @Override
    public void bindListeners() {
        findViewById(R.id.layout_source).setOnClickListener(this);
        findViewById(R.id.layout_users).setOnClickListener(this);
        findViewById(R.id.btn_restore).setOnClickListener(this);
    }

    @Override
    public BackupDetailPresenter createPresenter() {
        return new BackupDetailPresenter();
    }

    @Override
    public void onSourcesLoaded(List<RestoreDataBean> sources) {
        sourceList.clear();
        sourceList.addAll(sources);
    }

    /**
     * Redraws both rows from the current choice, from bindData and after every accepted result.
     */
    private void showChoice() {
        sourceText.setText(restoreData == null ? getString(R.string.choose_restore_source) : "/" + restoreData.folderName);
        // The selected count comes from the presenter and the total from userList, so with 2 of 3
        // members ticked the format gets 2 and 3.
        usersText.setText(getString(R.string.restore_member_count, presenter.getSelectedIds().size(), userList.size()));
    }

    /**
     * 1 restoring, 2 done, 3 failed, 9 more members than a box holds.
     */
    @Override
    public void showRestoreState(int state) {
        // Any state other than 1, 2 and 9 falls to the failed text, 3 included; the text stays
        // shown until onActivityResult hides it for a new choice.
        int text = state == 1 ? R.string.restore_state_restoring : state == 2 ? R.string.restore_state_done
                : state == 9 ? R.string.restore_state_member_limit : R.string.restore_state_failed;
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_source:
                // Ticks only the source whose folderName matches the current choice, so the
                // chooser opens with it marked; with no choice yet every source is cleared.
                for (RestoreDataBean source : sourceList) {
                    source.isSelect = restoreData != null && source.folderName.equals(restoreData.folderName);
                }
                RestoreSourceActivity.launchForResult(this, sourceList, restoreData == null ? null : restoreData.folderName);
                break;
            case R.id.layout_users:
                if (restoreData != null) {
                    RestoreUserActivity.launchForResult(this, userList, restoreData.folderName);
                }
                break;
            case R.id.btn_restore:
                // Needs both a chosen source and at least one id selected in the presenter; the
                // ticks in userList are not checked here.
                if (restoreData == null || presenter.getSelectedIds().isEmpty()) {
                    showToast(R.string.select_recover_data);
                } else {
                    StringBuilder names = new StringBuilder();
                    for (RestoreUserBean user : userList) {
                        if (user.isSelected()) {
                            // Joins the ticked members' names with ", " and puts no separator
                            // before the first, so Ann and Bo give "Ann, Bo".
                            names.append(names.length() == 0 ? "" : ", ").append(user.getPersonalName());
                        }
                    }
                    DialogHelper.showRestoreStrategyDialog(this, names.toString(), new RestoreStrategyCallback(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data leaves the current choice untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The result carrying a new source also brings its password and member list, and every
        // member of it starts selected.
        if (requestCode == 11) {
            restoreData = (RestoreDataBean) data.getSerializableExtra("selectSource");
            securityPassword = data.getStringExtra("securityPassword");
            userList = (List<RestoreUserBean>) data.getSerializableExtra("userList");
            for (RestoreUserBean user : userList) {
                user.setSelected(true);
            }
        } else if (requestCode == 22) {
            // A new member choice keeps the source and password already held.
            userList = (List<RestoreUserBean>) data.getSerializableExtra("userList");
        }
        // Reached for any OK result with data, so an unknown request code resends the unchanged
        // lists.
        presenter.setRestoreUsers(userList, securityPassword);
        // A new choice hides any state left from an earlier restore.
        stateText.setVisibility(View.GONE);
        showChoice();
    }
}
