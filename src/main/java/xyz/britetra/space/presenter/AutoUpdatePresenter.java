/*
 * setAutoUpdate borrows an UpdatePresenter to do the download. Every outcome is posted through
 * handler to the main looper, so save and the view calls run on the main thread whichever thread
 * the download reports from.
 */
package xyz.britetra.space.presenter;

import android.os.Handler;
import android.os.Looper;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.event.FileDownloadEvent;
import xyz.britetra.space.network.platform.AppDownloadCallback;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LogUtil;

/**
 * Presenter of the auto update settings. Turning auto download on fetches a newer app package that
 * the last version check found, and with auto install hands it to the main screen to open; the
 * switches are stored only once that has worked.
 */
public class AutoUpdatePresenter extends BasePresenter<AutoUpdatePresenter.AutoUpdateView> {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface AutoUpdateView extends BaseView {
        void onAutoUpdateSet(boolean download, boolean install);

        void showSettingError();
    }

    public void setAutoUpdate(boolean autoDownload, boolean autoInstall) {
        UpdatePresenter updatePresenter = new UpdatePresenter();
        updatePresenter.context = context;
        // Because of the short-circuit &&, downloadApk is never called when autoDownload is off.
        // When it returns false, no download is under way, so the switches are saved at once
        // below.
        boolean downloading = autoDownload && updatePresenter.downloadApk(new AppDownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                handler.post(() -> {
                    save(autoDownload, autoInstall);
                    if (autoInstall) {
                        EventBusUtil.post(new FileDownloadEvent(filePath, true, false));
                    }
                });
            }

            @Override
            public void onEmpty() {
                // An empty result is handled as an error: the view shows a setting error and
                // neither switch is saved.
                onError("no package");
            }

            @Override
            public void onError(String errorMessage) {
                LogUtil.debug("AutoUpdatePresenter", "app download failed: " + errorMessage);
                handler.post(() -> {
                    // view is checked inside the posted task because the view may have detached
                    // before the task runs.
                    if (view != null) {
                        view.showSettingError();
                    }
                });
            }
        });
        if (!downloading) {
            handler.post(() -> save(autoDownload, autoInstall));
        }
    }

    private void save(boolean autoDownload, boolean autoInstall) {
        AutoUpdatePrefs.setAutoDownload(context, autoDownload);
        AutoUpdatePrefs.setAutoInstall(context, autoInstall);
        if (view != null) {
            view.onAutoUpdateSet(autoDownload, autoInstall);
        }
    }
}
