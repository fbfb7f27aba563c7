package xyz.britetra.space.presenter;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreFileHelper;
import xyz.britetra.space.network.backup.RestoreUsersListener;

/**
 * Presenter of the backup source list. The box in use keeps its own backup in the folder named
 * after its uuid; every other folder holds another box's backup.
 */
public class RestoreSourcePresenter extends BasePresenter<Object> {

    /**
     * The members of the backup in folderName, read with password (null for this box's own).
     */
    public void getRestoreUsers(String folderName, String password, RestoreUsersListener listener) {
        RestoreFileHelper.getRestoreUsers(context, folderName, password, listener);
    }

    public RestoreDataBean getSelfSource(List<RestoreDataBean> sources) {
        String boxUuid = BoxDatabase.getActiveBoxUuid(context);
        for (RestoreDataBean source : sources) {
            if (source.folderName != null && source.folderName.equals(boxUuid)) {
                return source;
            }
        }
        return null;
    }

    public List<RestoreDataBean> getOtherBoxSource(List<RestoreDataBean> sources) {
        List<RestoreDataBean> others = new ArrayList<>(sources);
        others.remove(getSelfSource(sources));
        return others;
    }
}
