package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.util.GatewayCommunicationStore;

/**
 * Fetches a box picture for showing: its compressed form first; when that fails, DownloadFallbackTask
 * downloads the original as a transfer instead.
 */
public class ImageDownloadPresenter extends BasePresenter<ImageDownloadPresenter.ImageDownloadView> {

    public interface ImageDownloadView extends BaseView {
        /**
         * The compressed picture is ready at FileApi.getThumbImagePath; original is false for it.
         */
        void onImageDownloaded(String imageName, boolean original);
    }

    /**
     * fileKey is the uuid of the box file at filePath (fileSize bytes) on the box boxUuid.
     */
    public void downloadImage(String boxUuid, String boxBind, String imageName, String filePath, long fileSize, String fileKey) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            new DownloadFallbackTask(this, false, imageName, context, boxUuid, boxBind, filePath, fileSize, fileKey).run();
            return;
        }
        FileApi.downloadThumbnail(context, comm, fileKey, true, new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                new DownloadFallbackTask(ImageDownloadPresenter.this, true, imageName, context, boxUuid, boxBind,
                        filePath, fileSize, fileKey).run();
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                onError(msg);
            }

            @Override
            public void onError(String msg) {
                new DownloadFallbackTask(ImageDownloadPresenter.this, false, imageName, context, boxUuid, boxBind,
                        filePath, fileSize, fileKey).run();
            }
        });
    }
}
