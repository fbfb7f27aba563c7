package xyz.britetra.space;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.callback.MessageCallback;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;

/**
 * Bound service whose binder runs file and message work. Uploads and message fetches go to the
 * ThreadPoolManager pool rather than the caller's thread.
 */
public class BritetraSpaceStorageService extends Service {
    private static final String TAG = BritetraSpaceStorageService.class.getSimpleName();
    private ServiceBinder binder;
    /**
     * Set through the binder. A later setCallback replaces the earlier one.
     */
    MessageCallback callback;

    /**
     * The binder is created once, so every onBind returns the same instance.
     */
    public BritetraSpaceStorageService() {
        binder = new ServiceBinder();
    }

    private void loadPage(UUID taskId, Integer id) {

    }

    private void createFolder(UUID taskId, String dirname) {

    }

    private void deleteFile(UUID taskId, String filepath) {

    }

    private void cancelTransfer(UUID taskId) {

    }

    private void fetchMessages(UUID taskId, Integer idStart) {
        try {
            // If the pool rejects the task, the fetch is dropped after a stack trace. No result is
            // produced for this request.
            ThreadPoolManager.getInstance().execute(() -> xyz.britetra.space.network.messages.MessageListLoader.loadMessageList(taskId, idStart, new MessageListCallback(this)));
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

    /**
     * Inner class that calls the service object directly. The activity reaches it only after the
     * instanceof check on the connected binder.
     */
    class ServiceBinder extends Binder {
        public void setCallback(MessageCallback callback) {
            BritetraSpaceStorageService.this.callback = callback;
        }

        public void loadPage(UUID taskId, Integer id) {
            BritetraSpaceStorageService.this.loadPage(taskId, id);
        }

        public void uploadFile(UUID taskId, String dir, String name, long size, String md5) {
            try {
                // Runs on the pool. A rejected task is only logged, so a true result from the
                // activity means the task was submitted, not that it completed.
                ThreadPoolManager.getInstance().execute(() -> FileApi.uploadFile(taskId, dir, name, size, md5, null, null,
                        null, null, null, null, BritetraSpaceStorageService.this.getApplicationContext(), false));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }

        public void createFolder(UUID taskId, String dirname) {
            BritetraSpaceStorageService.this.createFolder(taskId, dirname);
        }

        public void deleteFile(UUID taskId, String filepath) {
            BritetraSpaceStorageService.this.deleteFile(taskId, filepath);
        }

        public void cancelTransfer(UUID taskId) {
            BritetraSpaceStorageService.this.cancelTransfer(taskId);
        }

        public void fetchMessages(UUID taskId, Integer idStart) {
            BritetraSpaceStorageService.this.fetchMessages(taskId, idStart);
        }
    }
}
