/*
 * Each download or upload becomes a Task that goes through enqueue, which first cancels any
 * earlier transfer with the same key and type, then stores the task as waiting and calls next.
 * next moves the head of the waiting list into running and starts the FileApi call, and that
 * call's callback reaches end, which records the result and calls next again. The waiting list and
 * running are shared between callers and callbacks, so every method that touches them holds the
 * instance lock.
 */
package xyz.britetra.space.transfer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.transfer.TransferCountEvent;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.transmission.event.TransferSizeEvent;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.MediaInserter;

/**
 * Moves files between the phone and the box in use, one at a time in the order asked: downloads
 * land in the app's download folder and are added to the phone's media, uploads go into a box
 * folder.
 * Each transfer is kept in TransferDatabase with its state and progress, and TransferSizeEvent,
 * TransferStateEvent and TransferCountEvent tell how it moves. A transfer can be cancelled while it
 * waits or runs.
 */
public class TransferManager {
    private static final String TAG = TransferManager.class.getSimpleName();
    private static TransferManager instance;

    private final Context context;
    private final TransferDatabase database;
    private final List<Task> waiting = new ArrayList<>();
    private Task running;

    private TransferManager(Context context) {
        this.context = context;
        database = TransferDatabase.getInstance(context);
        // No task is running when a manager is built, so stored transfers still marked unfinished
        // are handed to failUnfinished here.
        database.failUnfinished();
    }

    public static synchronized TransferManager getInstance(Context context) {
        // A different application context yields a fresh manager whose waiting list starts empty.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TransferManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Where downloads land.
     */
    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Downloads the box file with uuid, named name and size bytes long, into the download folder;
     * kept under the uuid.
     */
    public synchronized void download(String uuid, String name, long size) {
        // The key is the box uuid, and localPath ends in a separator so that new File(localPath,
        // fileName) in next and end names the downloaded file.
        enqueue(new Task(new TransferItem(uuid, FileApi.TRANSFER_DOWNLOAD, name, getDownloadDir(context).getPath() + File.separator,
                TransferItem.STATE_WAITING, size, 0), null));
    }

    /**
     * Uploads the phone file into the box folder with uuid folder (null for the root); kept under
     * the file's name.
     */
    public synchronized void upload(File file, UUID folder) {
        // Uploads are keyed by file name, so enqueueing a second file with the same name from
        // another phone folder cancels the first.
        enqueue(new Task(new TransferItem(file.getName(), FileApi.TRANSFER_UPLOAD, file.getName(), file.getParent() + File.separator,
                TransferItem.STATE_WAITING, file.length(), 0), folder));
    }

    /**
     * Stops the transfer and forgets it; a finished or failed one is only forgotten.
     */
    public synchronized void cancel(String keyName, int transferType) {
        // A copy is walked so that removing matches from waiting does not disturb the loop.
        for (Task task : new ArrayList<>(waiting)) {
            if (task.is(keyName, transferType)) {
                waiting.remove(task);
            }
        }
        if (running != null && running.is(keyName, transferType)) {
            // The flag makes end ignore the result that still arrives for this task and delete a
            // partial download; clearing running lets next start the following task at once.
            running.cancelled = true;
            running = null;
            next();
        }
        // The record is deleted whether or not a waiting or running task matched, so a finished or
        // failed record is simply forgotten.
        database.deleteTransferItem(keyName, transferType);
        postCount();
    }

    /**
     * The transfers waiting or running.
     */
    public synchronized int getTransferringCount() {
        return waiting.size() + (running == null ? 0 : 1);
    }

    private void enqueue(Task task) {
        // Cancelling first keeps at most one task per key and type in the queue.
        cancel(task.item.keyName, task.item.transferType);
        waiting.add(task);
        save(task.item, TransferItem.STATE_WAITING, 0);
        next();
    }

    private void next() {
        // The count is posted even when nothing starts, so removals made by cancel are announced.
        if (running != null || waiting.isEmpty()) {
            postCount();
            return;
        }
        Task task = waiting.remove(0);
        running = task;
        TransferItem item = task.item;
        save(item, TransferItem.STATE_RUNNING, 0);
        postCount();
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        FileItemCallback callback = new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                end(task, true);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                LogUtil.debug(TAG, item.fileName + " refused: " + code + " " + msg);
                end(task, false);
            }

            @Override
            public void onError(String msg) {
                LogUtil.debug(TAG, item.fileName + " failed: " + msg);
                end(task, false);
            }
        };
        File file = new File(item.localPath, item.fileName);
        // With no gateway, onError runs on this thread while the lock is held; end re-enters the
        // same lock, marks the task failed and calls next, so every waiting task fails in turn.
        if (comm == null) {
            callback.onError("no box in use");
        } else if (item.transferType == FileApi.TRANSFER_DOWNLOAD) {
            FileApi.downloadFile(comm, item.keyName, file, true, callback);
        } else {
            FileApi.uploadFile(comm, file, task.folder, null, null, true, callback);
        }
    }

    private synchronized void end(Task task, boolean ok) {
        TransferItem item = task.item;
        File file = new File(item.localPath, item.fileName);
        // cancel has already cleared running and deleted the record, so nothing is saved and next
        // is not called here.
        if (task.cancelled) {
            if (item.transferType == FileApi.TRANSFER_DOWNLOAD) {
                file.delete();
            }
            return;
        }
        running = null;
        if (ok) {
            // A finished download records its length on disk; an upload records the size read from
            // the phone file at enqueue.
            long size = item.transferType == FileApi.TRANSFER_DOWNLOAD ? file.length() : item.size;
            save(item, TransferItem.STATE_FINISHED, size);
            if (item.transferType == FileApi.TRANSFER_DOWNLOAD) {
                MediaInserter.insertMedia(context, file);
            }
            EventBusUtil.post(new TransferSizeEvent(item.keyName, item.keyName, size, item.transferType));
        } else {
            save(item, TransferItem.STATE_FAILED, 0);
        }
        EventBusUtil.post(new TransferStateEvent(item.keyName, item.fileName, item.transferType,
                ok ? TransferItem.STATE_FINISHED : TransferItem.STATE_FAILED));
        next();
    }

    private void save(TransferItem item, int state, long done) {
        // A zero done keeps item.size as the total: waiting and running save (size, 0), while a
        // finished 2048-byte download saves (2048, 2048).
        database.saveTransferItem(new TransferItem(item.keyName, item.transferType, item.fileName, item.localPath, state,
                done > 0 ? done : item.size, done));
    }

    private void postCount() {
        EventBusUtil.post(new TransferCountEvent(getTransferringCount()));
    }

    private static class Task {
        final TransferItem item;
        final UUID folder;
        volatile boolean cancelled;

        Task(TransferItem item, UUID folder) {
            this.item = item;
            this.folder = folder;
        }

        /**
         * Both key and type must match, so a download and an upload with the same key are separate
         * tasks.
         */
        boolean is(String keyName, int transferType) {
            return item.keyName.equals(keyName) && item.transferType == transferType;
        }
    }
}
