package xyz.britetra.space.presenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreFileHelper;
import xyz.britetra.space.network.backup.RestoreUserBean;

/**
 * Presenter of the restore screen: lists the backups on the box in use and restores the chosen
 * members of one. States shown: 1 restoring, 2 done, 3 failed, 9 more than ten members.
 */
public class BackupDetailPresenter extends BasePresenter<BackupDetailPresenter.BackupDetailView> {
    private List<RestoreUserBean> users = new ArrayList<>();
    private String password;

    public interface BackupDetailView extends BaseView {
        void onSourcesLoaded(List<RestoreDataBean> sources);

        void showRestoreState(int state);
    }

    public void loadSources() {
        RestoreFileHelper.getBackupList(context, sources -> {
            if (view != null) {
                view.onSourcesLoaded(sources);
            }
        }, msg -> {
            if (view != null) {
                view.onSourcesLoaded(new ArrayList<>());
            }
        });
    }

    /**
     * The members of the chosen backup, with their selection, and the password it was opened with.
     */
    public void setRestoreUsers(List<RestoreUserBean> users, String password) {
        this.users = users;
        this.password = password;
    }

    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (RestoreUserBean user : users) {
            if (user.isSelected()) {
                ids.add(user.getAoId());
            }
        }
        return ids;
    }

    /**
     * How many members the box holds after the restore. A selected member whose id the box already
     * holds is left out only when skipped; otherwise it counts, since "combine" adds it beside the
     * one there.
     */
    public int getRestoreMemberCount(boolean skip) {
        Set<String> members = new HashSet<>();
        Map<String, UserInfo> userInfoMap = BoxDatabase.getActiveUserInfoMap(context);
        if (userInfoMap != null) {
            for (UserInfo userInfo : userInfoMap.values()) {
                members.add(userInfo.getUserId());
            }
        }
        int count = members.size();
        for (String aoId : getSelectedIds()) {
            if (!skip || !members.contains(aoId)) {
                count++;
            }
        }
        return count;
    }

    public void startRestore(RestoreDataBean source, String strategy) {
        if (view == null) {
            return;
        }
        view.showRestoreState(1);
        RestoreFileHelper.restore(context, source.folderName, password, getSelectedIds(), strategy, (success, msg) -> {
            if (view != null) {
                view.showRestoreState(success ? 2 : "413".equals(msg) ? 9 : 3);
            }
        });
    }
}
