package xyz.britetra.space.presenter;

import java.util.List;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.network.backup.RestoreUserBean;

/**
 * Presenter of the backup member list: whether all or none of the members are chosen.
 */
public class RestoreUserPresenter extends BasePresenter<Object> {

    public boolean isAllSelected(List<RestoreUserBean> users) {
        for (RestoreUserBean user : users) {
            if (!user.isSelected()) {
                return false;
            }
        }
        return true;
    }

    public boolean isNoneSelected(List<RestoreUserBean> users) {
        for (RestoreUserBean user : users) {
            if (user.isSelected()) {
                return false;
            }
        }
        return true;
    }
}
