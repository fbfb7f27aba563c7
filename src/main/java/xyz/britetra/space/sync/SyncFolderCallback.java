/*
 * Receives the server's answer to the sync-folder lookup that SyncManager.initSyncFolder starts
 * and picks the next step. A body whose results carry a name goes on to
 * SyncManager.loadSyncFolderFiles. A missing body, missing results or empty name starts folder
 * creation through CreateSyncFolderCallback, which reads this object's fields. A request error
 * reports false to the listener.
 */
package xyz.britetra.space.sync;

import android.content.Context;
import android.text.TextUtils;

import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FolderResultCallback;
import xyz.britetra.space.network.files.SyncFolderResponseBody;
import xyz.britetra.space.util.LogUtil;

class SyncFolderCallback implements FolderResultCallback {

    /**
     * Package-visible so that CreateSyncFolderCallback can continue the same chain with the same
     * manager, context and listener.
     */
    final SyncManager syncManager;
    final Context context;
    final SyncManager.ResultCallback callback;

    SyncFolderCallback(SyncManager syncManager, Context context, SyncManager.ResultCallback callback) {
        this.syncManager = syncManager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onFolderResult(boolean result, SyncFolderResponseBody body) {
        LogUtil.debug("zfy", "get sync folder result = " + result);
        String syncFolderName = null;
        if (body != null && body.getResults() != null) {
            syncFolderName = body.getResults().name;
        }
        LogUtil.debug("zfy", "sync folder name = " + syncFolderName);
        // The result flag is only logged, so a body that carries a name counts as an existing
        // folder even when the flag is false.
        if (TextUtils.isEmpty(syncFolderName)) {
            // 没有同步文件夹，创建文件夹
            LogUtil.debug("zfy", "sync folder is null, create");
            FileApi.createSyncFolder(context, new CreateSyncFolderCallback(this));
        } else {
            LogUtil.debug("zfy", "sync folder not null");
            syncManager.loadSyncFolderFiles(context, body, callback);
        }
    }

    @Override
    public void onRequestError(String errorMsg) {
        LogUtil.debug("zfy", "get sync folder error : " + errorMsg);
        callback.onResult(false, "get sync folder error:" + errorMsg);
    }
}
