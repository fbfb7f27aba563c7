/*
 * Runs file and message requests for the storage screen against the box described by the
 * connection details GatewayCommunicationStore returns. Clients reach it only through
 * ServiceBinder, which forwards each call to a private method. Results go to the one
 * MessageCallback that setCallback stored, so results that arrive before it is set are lost. File
 * requests report through onFilesReceived or onFileChanged, with null or false when no connection
 * details are stored. Downloads share the transfers set with cancelTransfer, so a canceled
 * download reports nothing.
 */
package xyz.britetra.space;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.callback.MessageCallback;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;

public class BritetraSpaceStorageService extends Service {
    private static final String TAG = BritetraSpaceStorageService.class.getSimpleName();
    private ServiceBinder binder;
    /**
     * Set through ServiceBinder.setCallback; results produced while it is null are dropped.
     */
    MessageCallback callback;
    /**
     * Downloads in flight, by task id; cancelTransfer removes them.
     */
    private final Set<UUID> transfers = ConcurrentHashMap.newKeySet();

    public BritetraSpaceStorageService() {
        // A single binder is created per service instance, and onBind returns it to every client.
        binder = new ServiceBinder();
    }

    /**
     * Lists page (null for the first) of the folder folderId (null for the root) of the box in use.
     */
    private void loadPage(UUID folderId, Integer page) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(getApplicationContext());
        // With no stored connection details the request fails at once and reports null files, the
        // same signal a network failure gives.
        if (comm == null) {
            onFilesFailed(folderId, page);
            return;
        }
        FileApi.getFileList(getApplicationContext(), comm.getBoxUuid(), comm.getBoxBind(), folderId, page, null, null, null,
                comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(),
                true, new FileListCallback() {
                    @Override
                    public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count) {
                        if (callback != null) {
                            // A null list is replaced with an empty one on success, so null
                            // reaching the callback from loadPage always means failure.
                            callback.onFilesReceived(folderId, page, fileList == null ? new ArrayList<>() : fileList, pageInfo);
                        }
                    }

                    @Override
                    public void onFailed(Integer code, String msg, String requestId) {
                        LogUtil.error(TAG, "load page failed: " + code + " " + msg);
                        onFilesFailed(folderId, page);
                    }

                    @Override
                    public void onError(String msg) {
                        LogUtil.error(TAG, "load page error: " + msg);
                        onFilesFailed(folderId, page);
                    }
                });
    }

    /**
     * The failure signal keeps the requested folder and page so the listener can match it to its
     * request.
     */
    private void onFilesFailed(UUID folderId, Integer page) {
        if (callback != null) {
            callback.onFilesReceived(folderId, page, null, null);
        }
    }

    /**
     * Creates dirname inside the folder folderId (null for the root).
     */
    private void createFolder(UUID folderId, String dirname) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(getApplicationContext());
        if (comm == null) {
            onFileChanged(false, null);
            return;
        }
        // A null task id means every outcome is reported, because this is not a cancelable
        // transfer.
        FileApi.createFolder(getApplicationContext(), comm.getBoxUuid(), folderId, dirname, comm.getBoxDomain(), comm.getAccessToken(),
                comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(), true, new ChangeCallback(null));
    }

    private void deleteFile(UUID fileId, String name) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(getApplicationContext());
        if (comm == null) {
            onFileChanged(false, null);
            return;
        }
        // Deletes by id only, sent as a one-element list.
        FileApi.deleteFiles(comm, Collections.singletonList(fileId.toString()), true, new ChangeCallback(null));
    }

    private void renameFile(UUID fileId, String filename) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(getApplicationContext());
        if (comm == null) {
            onFileChanged(false, null);
            return;
        }
        FileApi.renameFile(comm, fileId.toString(), filename, true, new ChangeCallback(null));
    }

    /**
     * Downloads the box file taskId into the app's download folder as filename. The transfer stays
     * cancelable through cancelTransfer until it ends.
     */
    private void downloadFile(UUID taskId, String dir, String filename, long size, String md5) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(getApplicationContext());
        if (comm == null) {
            onFileChanged(false, null);
            return;
        }
        // The target is named filename inside the app-specific external downloads folder.
        File target = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // The id joins transfers before the request starts, so a cancel that comes at any later
        // point is seen.
        transfers.add(taskId);
        FileApi.downloadFile(comm, taskId.toString(), target, true, new ChangeCallback(taskId) {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                // true from remove means no cancel came first, so the download is reported with
                // its path. If cancelTransfer already removed the id, the finished file is deleted
                // and nothing is reported; a failed delete is only logged.
                if (transfers.remove(taskId)) {
                    onFileChanged(true, getString(R.string.storage_downloaded, target.getPath()));
                } else if (!target.delete()) {
                    LogUtil.error(TAG, "cannot remove canceled download " + target);
                }
            }
        });
    }

    /**
     * Cancels the download taskId: its outcome is not reported and the file it wrote is removed.
     */
    private void cancelTransfer(UUID taskId) {
        // Only the id is removed; the request keeps running, and its callback finds the id
        // missing.
        transfers.remove(taskId);
    }

    private void onFileChanged(boolean success, String msg) {
        if (callback != null) {
            callback.onFileChanged(success, msg);
        }
    }

    /**
     * Reports a file operation's outcome to the callback; for a transfer (taskId set) only while it
     * is not canceled.
     */
    private class ChangeCallback implements FileItemCallback {
        /**
         * Null for one-shot operations, whose every outcome is reported; otherwise the id of the
         * transfer.
         */
        private final UUID taskId;

        ChangeCallback(UUID taskId) {
            this.taskId = taskId;
        }

        @Override
        public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
            // Reported without a message; downloadFile overrides this to add the saved path.
            onFileChanged(true, null);
        }

        @Override
        public void onFailed(Integer code, String msg, String requestId) {
            LogUtil.error(TAG, "file request failed: " + code + " " + msg);
            // For a transfer, remove both checks the id and claims it, so cancelTransfer followed
            // by onFailed reports nothing.
            if (taskId == null || transfers.remove(taskId)) {
                onFileChanged(false, null);
            }
        }

        @Override
        public void onError(String msg) {
            LogUtil.error(TAG, "file request error: " + msg);
            if (taskId == null || transfers.remove(taskId)) {
                onFileChanged(false, null);
            }
        }
    }

    private void fetchMessages(UUID taskId, Integer idStart) {
        try {
            // The load runs on the shared pool, off the calling thread. A rejected task is only
            // printed, so no messages reach the callback for that request.
            ThreadPoolManager.getInstance().execute(() -> xyz.britetra.space.network.messages.MessageListLoader.loadMessageList(taskId, idStart, new StorageMessageListCallback(this)));
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        LogUtil.debug(TAG, "on create");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.debug(TAG, "on destroy");
        super.onDestroy();
    }

    class ServiceBinder extends Binder {
        public void setCallback(MessageCallback callback) {
            BritetraSpaceStorageService.this.callback = callback;
        }

        public void loadPage(UUID folderId, Integer page) {
            BritetraSpaceStorageService.this.loadPage(folderId, page);
        }

        public void uploadFile(UUID taskId, String dir, String name, long size, String md5) {
            try {
                // Runs on the shared pool with no callback handed over. If the pool rejects it,
                // the task is only printed and the upload does not start.
                ThreadPoolManager.getInstance().execute(() -> FileApi.uploadFile(taskId, dir, name, size, md5, null, null,
                        null, null, null, null, BritetraSpaceStorageService.this.getApplicationContext(), false));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }

        public void createFolder(UUID folderId, String dirname) {
            BritetraSpaceStorageService.this.createFolder(folderId, dirname);
        }

        public void deleteFile(UUID fileId, String name) {
            BritetraSpaceStorageService.this.deleteFile(fileId, name);
        }

        public void downloadFile(UUID taskId, String dir, String name, long size, String md5) {
            BritetraSpaceStorageService.this.downloadFile(taskId, dir, name, size, md5);
        }

        public void renameFile(UUID fileId, String name) {
            BritetraSpaceStorageService.this.renameFile(fileId, name);
        }

        public void cancelTransfer(UUID taskId) {
            BritetraSpaceStorageService.this.cancelTransfer(taskId);
        }

        public void fetchMessages(UUID taskId, Integer idStart) {
            BritetraSpaceStorageService.this.fetchMessages(taskId, idStart);
        }
    }
}
