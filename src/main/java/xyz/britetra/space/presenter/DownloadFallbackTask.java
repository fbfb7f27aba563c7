/*
 * Holds one image download's box identity, file path, size and key in final fields set once by the
 * constructor, so run() depends on the owner only for its view. On success the view is told by
 * image name; otherwise the same fields drive a fresh download.
 */
package xyz.britetra.space.presenter;

import android.content.Context;

import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.util.LogUtil;

/**
 * Reports a finished compressed image download, or falls back to downloading the original image.
 */
class DownloadFallbackTask implements Runnable {
    final boolean compressSuccess;
    final Context context;
    final String boxUuid;
    final String boxBind;
    final String filePath;
    final long fileSize;
    final String fileKey;
    final String imageName;
    final ImageDownloadPresenter owner;

    DownloadFallbackTask(ImageDownloadPresenter owner, boolean compressSuccess, String imageName,
            Context context, String boxUuid, String boxBind, String filePath,
            long fileSize, String fileKey) {
        this.owner = owner;
        this.compressSuccess = compressSuccess;
        this.imageName = imageName;

        this.context = context;
        this.boxUuid = boxUuid;
        this.boxBind = boxBind;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.fileKey = fileKey;
    }

    @Override
    public void run() {
        if (compressSuccess) {
            owner.view.onImageDownloaded(imageName, false);
        } else {
            LogUtil.debug("zfy", "download compressed image failed,start download original image");
            // Retries with the stored box, path, size and key; the final argument is passed as
            // true.
            FileApi.downloadFile(context, boxUuid, boxBind, filePath, fileSize, fileKey, true);
        }
    }
}
