package xyz.britetra.space.presenter;

import android.content.Context;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.sync.SyncManager;
import xyz.britetra.space.util.AutoUpdatePrefs;

/**
 * Presenter of the gallery sync settings: applies the picture and video switches to the sync.
 */
public class GallerySyncPresenter extends BasePresenter<Object> {

    /**
     * Starts syncing while the picture or the video switch is on, and stops it when both are off.
     */
    public void updateSyncTask(Context context) {
        if (AutoUpdatePrefs.isImageSyncEnabled(context) || AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            SyncManager.getInstance().startSync(context, true, true, false);
        } else {
            SyncManager.getInstance().stopSync();
        }
    }
}
