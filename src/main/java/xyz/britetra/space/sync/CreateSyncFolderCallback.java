/*
 * Handles the reply to a request that creates the sync folder, reusing the manager, context and
 * result listener kept by the SyncFolderCallback that started the lookup. A successful creation
 * goes on to the folder's file listing, while a false result or a request error reports false with
 * a fixed message.
 */
package xyz.britetra.space.sync;

import xyz.britetra.space.network.files.FolderResultCallback;
import xyz.britetra.space.network.files.SyncFolderResponseBody;
import xyz.britetra.space.util.LogUtil;

class CreateSyncFolderCallback implements FolderResultCallback {
    final SyncFolderCallback syncFolderCallback;
    CreateSyncFolderCallback(SyncFolderCallback syncFolderCallback) {
        this.syncFolderCallback = syncFolderCallback;
    }

    @Override
    public void onFolderResult(boolean result, SyncFolderResponseBody body) {
        if (result) {
            // The created folder arrives as a SyncFolderResponseBody, so the manager lists it
            // directly without a second lookup.
            syncFolderCallback.syncManager.loadSyncFolderFiles(syncFolderCallback.context, body, syncFolderCallback.callback);
        } else {
            LogUtil.debug("zfy", "create sync folder error");
            syncFolderCallback.callback.onResult(false, "create sync folder error");
        }
    }

    @Override
    public void onRequestError(String errorMsg) {
        LogUtil.debug("zfy", "create sync folder error : " + errorMsg);
        syncFolderCallback.callback.onResult(false, "create sync folder error");
    }
}
