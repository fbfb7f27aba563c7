/*
 * Keeps the phone's photos and videos uploaded to a sync folder on the server, one file at a time.
 * Init finds or creates that folder, lists its files and queues the local media whose names are
 * not there yet. uploadCurrentItem then hands the head of the chosen queue to a single-thread
 * executor. Upload results come back over the event bus into onEvent, which dequeues a finished
 * file or counts a failure and calls startSync again. Every upload round passes through
 * startSync's switch, network, mobile-data and battery checks, and the fields syncing, initialized
 * and the queues carry state between these steps.
 */
package xyz.britetra.space.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileListCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.FolderResultCallback;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.network.files.SyncFolderResponseBody;
import xyz.britetra.space.event.SyncEmptyEvent;
import xyz.britetra.space.event.SyncStateEvent;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.DeviceStatus;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.LocalMediaLoader;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.NetworkUtils;

/**
 * 同步管理类
 */
public class SyncManager {

    /**
     * Shared instance. onEvent is put on the event bus through this field, so upload events reach
     * the object made by getInstance.
     */
    private static SyncManager instance;

    /**
     * Synchronized so that concurrent first calls create a single instance, which later calls
     * return.
     */
    public static synchronized SyncManager getInstance() {
        if (null == instance) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Single-thread executor that runs upload submissions one after another. It is null after
     * stopSync or cancelSync.
     */
    private ExecutorService executor;
    /**
     * Turns true when an upload is submitted and is cleared by onEvent, resetState or a stop.
     * While it is true, startSync returns after its device checks.
     */
    private boolean syncing;
    /**
     * Server folder path with a trailing slash, used as the upload target and rebuilt on each
     * folder lookup.
     */
    private String syncFolderPath;
    /**
     * Public, so other instances can be built, but only the shared instance is registered on the
     * event bus.
     */
    public SyncManager() {
        syncing = false;
        syncFolderPath = null;
        initialized = false;
        remoteFiles = new ArrayList<>();
        syncedModifyTimes = new HashMap<>();
        unSyncImageList = new ArrayList<>();
        unSyncVideoList = new ArrayList<>();
        unSyncList = new ArrayList<>();
        eventRegistered = false;
        autoStartExecutor = true;
        retryCount = 0;
    }

    public interface ResultCallback {
        void onResult(boolean result, String errorMsg);
    }

    /**
     * Set once local media has been compared with the remote listing. When it is true, startSync
     * goes straight to the next upload.
     */
    private boolean initialized;
    private List<FileListItem> remoteFiles;
    /**
     * Maps a remote file name to its modify time as text. Only the keys decide whether a local
     * file counts as synced, and finished uploads add their own entry.
     */
    private HashMap<String, String> syncedModifyTimes;
    /**
     * Queues of media not yet uploaded: unSyncList holds all of them, and the image and video
     * lists hold the subsets chosen by MIME type. pickSyncItem reads one of the three by the sync
     * switches, and each is cleaned separately.
     */
    private List<LocalMediaUpItem> unSyncImageList;
    private List<LocalMediaUpItem> unSyncVideoList;
    private List<LocalMediaUpItem> unSyncList;
    /**
     * Item whose upload was last submitted. onEvent matches event file names against its display
     * name.
     */
    private LocalMediaUpItem currentItem;
    private boolean eventRegistered;
    /**
     * When false, uploadCurrentItem does not replace a null or shut executor, so a chain that was
     * stopped ends there. startSync sets it from its argument on each run that gets past its
     * checks.
     */
    private boolean autoStartExecutor;
    /**
     * Upload failures in a row; the third one stops syncing.
     */
    private int retryCount;
    /**
     * Created in init and registered for both the image and the video media URIs.
     */
    private ContentObserver mediaObserver;

    /**
     * Starts a fresh single-thread executor before the folder lookup, so every upload task of one
     * run is serialized; the one it replaces is shut down. The folder lookup creates the sync folder
     * first when the server has none.
     */
    private void initSyncFolder(Context context, ResultCallback listener) {
        // shutdown lets an already submitted upload run but accepts no new tasks.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        requestSyncFolder(context, new SyncFolderCallback(this, context, listener));
    }

    /**
     * Called with the folder body by SyncFolderCallback or CreateSyncFolderCallback. It lists the
     * folder, loads local media and builds the queues, and calls the listener with true once the
     * queues are ready.
     */
    final void loadSyncFolderFiles(Context context, SyncFolderResponseBody result, ResultCallback listener) {
        if  (result != null && result.getResults() != null) {
            String syncTargetFolder = result.getResults().name;
            if (!TextUtils.isEmpty(syncTargetFolder)) {
                // Example: a path of /a/ and a name of Sync give /a/Sync/.
                syncFolderPath = result.getResults().path + result.getResults().name + "/";
                LogUtil.debug("zfy", "syncTargetFolder = " + syncFolderPath);
                FileApi.getFileList(context, "0", syncFolderPath, new FileListCallback() {
                    @Override
                    public void onSuccess(Integer typeId, String type, String msgId, List<FileListItem> fileListItemList, PageInfo pageInfo, Integer total) {
                        // An init that overlaps an earlier one refills the lists rather than adding to them.
                        remoteFiles.clear();
                        if (fileListItemList == null) {
                            LogUtil.debug("zfy", "synced fileListItems is null");
                        } else {
                            LogUtil.debug("zfy", "synced list count = " + fileListItemList.size());
                            remoteFiles.addAll(fileListItemList);
                        }

                        // 将远程获取的文件按名字存放到map中
                        for (FileListItem item : remoteFiles) {
                            // Entries from an earlier load stay unless resetState cleared the map
                            // first, so those names also count as synced.
                            syncedModifyTimes.put(item.getName(), String.valueOf(item.getModifyAt()));
                        }

                        // 获取所有的本地媒体信息
                        LocalMediaLoader mediaLoader = LocalMediaLoader.newInstance();
                        mediaLoader.init(context.getApplicationContext(), 4);
                        // The listener runs when the loader finishes. initialized and the caller's
                        // result are set only then, so an upload that starts from the result
                        // follows the queue build.
                        mediaLoader.setCameraMediaListener((allList, imageList, videoList) -> {
                            LogUtil.debug("zfy", "imageList count = " + imageList.size() + ";videoList count = " + videoList.size());
                            unSyncList.clear();
                            unSyncImageList.clear();
                            unSyncVideoList.clear();
                            for (LocalMediaUpItem item : allList) {
                                // Matching is by display name alone, so a local file whose name
                                // already exists remotely is skipped. A MIME type with neither
                                // image nor video goes only into unSyncList.
                                if (!syncedModifyTimes.containsKey(item.getDisplayName())) {
                                    unSyncList.add(item);
                                    if (item.getMimeType().contains("image")) {
                                        unSyncImageList.add(item);
                                    } else if (item.getMimeType().contains("video")) {
                                        unSyncVideoList.add(item);
                                    }
                                }
                            }
                            LogUtil.debug("zfy", "unSyncMediaList count = " + unSyncList.size() + ";unSyncImageList count = "
                                    + unSyncImageList.size() + ";unSyncVideoList count = " + unSyncVideoList.size());
                            initialized = true;
                            listener.onResult(true, null);
                        });
                        mediaLoader.execute(false);
                    }

                    @Override
                    public void onFailed(Integer errorCode, String errorMsg, String msgId) {
                        // Both failure paths leave initialized false, so the next startSync with
                        // autoInit repeats the whole init.
                        initialized = false;
                        listener.onResult(false, errorMsg);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        initialized = false;
                        listener.onResult(false, errorMsg);
                    }
                });
            } else {
                LogUtil.debug("zfy", "get sync folder error");
            }
        } else {
            listener.onResult(false, "");
        }
    }

    /**
     * uploadCurrentItem uses this too, to rebuild the folder path before each upload.
     */
    public void requestSyncFolder(Context context, FolderResultCallback callback) {
        FileApi.getSyncFolder(context, callback);
    }

    /**
     * Starts syncing the box in use when the app opens: the queues are built, then the first item
     * is uploaded. From then on the newest camera shot is queued whenever the phone's pictures or
     * videos change.
     */
    public void init(Context context) {
        // Repeat calls skip registration once the observer exists and only start sync.
        if (mediaObserver == null) {
            Context appContext = context.getApplicationContext();
            // The handler uses the main looper, so onChange is delivered on the main thread. The
            // application context is kept, not the caller's.
            mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    LocalMediaLoader mediaLoader = LocalMediaLoader.newInstance();
                    mediaLoader.init(appContext, 4);
                    mediaLoader.setCameraMediaListener((allList, imageList, videoList) -> {
                        if (!allList.isEmpty()) {
                            // The last loaded item goes to onMediaChanged, which ignores it before
                            // init, when its file is missing, when it already has an upload
                            // record, or when its path is already queued.
                            onMediaChanged(appContext, allList.get(allList.size() - 1));
                        }
                        // Runs even when the list is empty; startSync's own checks decide whether
                        // anything uploads.
                        startSync(appContext, true, true, false);
                    });
                    mediaLoader.execute(false);
                }
            };
            // The true flag asks for notification on descendant URIs as well, so changes to single
            // media items also trigger onChange.
            appContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
            appContext.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }
        startSync(context, true, true, false);
    }

    /**
     * 启动同步
     */
    public void startSync(Context context, boolean autoInit, boolean autoStartExecutor, boolean needReInit) {
        // 检查网络状态
        if (!DeviceStatus.isSyncAllowed(context) || !NetworkUtils.isNetworkConnected(context)) {
            // Each refusal stops the executor, clears syncing and posts SyncStateEvent(2), so it
            // also ends a chain that is already running.
            LogUtil.debug("zfy", "sync switch or network is closed");
            stopSync();
            EventBusUtil.post(new SyncStateEvent(2));
            return;
        }

        // 检查移动网络状况
        if (NetworkUtils.isMobileNetwork(context)) {
            if (!AutoUpdatePrefs.isSyncMobileDataEnabled(context)) {
                LogUtil.debug("zfy", "current is mobile network,but sync mobile data usage is close");
                stopSync();
                EventBusUtil.post(new SyncStateEvent(2));
                return;
            }
        }

        // 检查电量状况
        if (DeviceStatus.getBatteryLevel() < 15) {
            // Example: a level of 14 stops syncing, while 15 lets it go on.
            LogUtil.debug("zfy", "battery level is less than 15%:" + DeviceStatus.getBatteryLevel());
            stopSync();
            EventBusUtil.post(new SyncStateEvent(2));
            return;
        }

        // Checked after the device checks, so those checks can still stop a running upload.
        if (syncing) {
            LogUtil.debug("zfy", "has task syncing");
            return;
        }

        // init and the media observer pass true. onEvent passes false, so after a stop its chain
        // does not bring the executor back.
        this.autoStartExecutor = autoStartExecutor;
        // needReInit clears the queues and forces a new init. Without autoInit the run then ends
        // in the not-init branch with empty queues.
        if (needReInit) {
            resetState();
            initialized = false;
        }
        // 是否初始化阶段
        if (initialized) {
            uploadCurrentItem(context.getApplicationContext());
        } else {
            if (autoInit) {
                // resetState also clears syncedModifyTimes, which the listing only adds to.
                resetState();
                initSyncFolder(context.getApplicationContext(), (result, errorMsg) -> {
                    if (result) {
                        uploadCurrentItem(context.getApplicationContext());
                    } else {
                        LogUtil.debug("zfy", "init failed");
                    }
                });
            } else {
                LogUtil.debug("zfy", "has not init");
            }
        }
    }

    /**
     * Looks up the folder again for a current path, picks the next item and submits its upload.
     * syncing turns true after submission, and onEvent clears it later.
     */
    private synchronized void uploadCurrentItem(Context context) {
        requestSyncFolder(context, new FolderResultCallback() {
            @Override
            public void onFolderResult(boolean result, SyncFolderResponseBody body) {
                if (result) {
                    syncFolderPath = body.getResults().path + body.getResults().name + "/";
                    // 取出要同步的数据
                    currentItem = pickSyncItem(context);
                    if (currentItem != null) {
                        // With autoStartExecutor false, as in onEvent's chain, a stop ends the
                        // chain here. With true, a fresh executor is created.
                        if (executor == null || executor.isShutdown()) {
                            if (!autoStartExecutor) {
                                LogUtil.debug("zfy", "executor is shutdown,stop sync");
                                return;
                            } else {
                                LogUtil.debug("auto start executor");
                                executor = null;
                                executor = Executors.newSingleThreadExecutor();
                            }
                        }
                        executor.execute(() -> {
                            EventBusUtil.post(new SyncStateEvent(1));
                            // Example: /sdcard/DCIM/a.jpg gives the file name a.jpg and the source
                            // folder /sdcard/DCIM/. A path with no slash gives an index of -1, the
                            // whole path as the name and an empty folder.
                            int index = currentItem.getMediaPath().lastIndexOf("/");
                            String fileName = currentItem.getMediaPath().substring(index + 1);
                            String sourceFolder = currentItem.getMediaPath().substring(0, index + 1);
                            FileApi.autoUpload(context.getApplicationContext(),
                                    sourceFolder, fileName, syncFolderPath, true);
                        });
                        syncing = true;
                        // Registration waits for the first submitted upload, and later rounds skip
                        // it.
                        if (!eventRegistered) {
                            EventBusUtil.register(instance);
                            eventRegistered = true;
                        }
                        // Stamped when an upload is submitted, not when it finishes.
                        AutoUpdatePrefs.setLastSyncTime(context, FormatUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        LogUtil.debug("has no item to sync");
                        // Posted when the queue chosen by the current switches has nothing usable;
                        // syncing stays false.
                        EventBusUtil.post(new SyncEmptyEvent());
                    }
                } else {
                    LogUtil.debug("zfy", "get sync folder error");
                    // cancelSync interrupts a running upload and turns autoStartExecutor off until
                    // a startSync call passes true again.
                    cancelSync();
                }
            }

            @Override
            public void onRequestError(String errorMsg) {
                // Only logged; syncing, the executor and the queues stay as they were.
                LogUtil.debug("zfy", "get sync folder error : " + errorMsg);
            }
        });
    }

    /**
     * Leaves initialized, the executor and retryCount untouched, so callers set initialized
     * themselves.
     */
    private void resetState() {
        remoteFiles.clear();
        syncedModifyTimes.clear();
        unSyncList.clear();
        unSyncImageList.clear();
        unSyncVideoList.clear();
        currentItem = null;
        syncing = false;
    }

    /**
     * The switches choose the queue: with both on it reads unSyncList, with one on it reads that
     * type's queue, and with none on it returns null.
     */
    private LocalMediaUpItem pickSyncItem(Context context) {
        LocalMediaUpItem item = null;
        // 是否同步全部
        if (AutoUpdatePrefs.isImageSyncEnabled(context)
                && AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            if (unSyncList.size() > 0) {
                item = unSyncList.get(0);
            } else {
                LogUtil.debug("zfy", "all sync tasks finish");
            }
        } else if (AutoUpdatePrefs.isImageSyncEnabled(context)) {
            if (unSyncImageList.size() > 0) {
                item = unSyncImageList.get(0);
            } else {
                LogUtil.debug("zfy", "image sync tasks finish");
            }
        } else if (AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            if (unSyncVideoList.size() > 0) {
                item = unSyncVideoList.get(0);
            } else {
                LogUtil.debug("zfy", "video sync tasks finish");
            }
        } else {
            LogUtil.debug("zfy", "all sync switch is closed");
        }
        // 判断有没有文件
        if (item != null) {
            // A file missing from disk is dropped and the choice repeats. Each round removes the
            // chosen item from the queue it came from, so the recursion ends once a file exists or
            // that queue is empty.
            File file = new File(item.getMediaPath());
            if (!file.exists()) {
                LogUtil.debug("zfy", "currentItem is not exist:" + item.getMediaPath());
                // 本地没有，需要删除队列
                removeUnSyncItem(item);
                // 重新选择
                item = pickSyncItem(context);
            }
        }
        return item;
    }

    /**
     * Matches by media path. The image or video copy is removed too, also when the item has already
     * left unSyncList.
     */
    private void removeUnSyncItem(LocalMediaUpItem item) {
        // In each queue only the first entry with the same path is removed.
        int position = -1;
        for (int i = 0; i < unSyncList.size(); i ++) {
            if (item.getMediaPath().equals(unSyncList.get(i).getMediaPath())) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            LogUtil.debug("zfy", "unSync list has this item, delete");
            unSyncList.remove(position);
        }
        // The MIME checks follow the order used when queueing, image before video, so the item is
        // looked for in at most one typed queue.
        if (item.getMimeType().contains("image")) {
            for (int i = 0; i < unSyncImageList.size(); i ++) {
                if (item.getMediaPath().equals(unSyncImageList.get(i).getMediaPath())) {
                    LogUtil.debug("zfy", "delete unSyncImageList item");
                    unSyncImageList.remove(i);
                    return;
                }
            }
        } else if (item.getMimeType().contains("video")) {
            for (int i = 0; i < unSyncVideoList.size(); i ++) {
                if (item.getMediaPath().equals(unSyncVideoList.get(i).getMediaPath())) {
                    LogUtil.debug("zfy", "delete unSyncVideoList item");
                    unSyncVideoList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * 停止同步
     */
    public void stopSync() {
        // shutdown lets a task already handed over run. With the executor null and
        // autoStartExecutor false, the next startSync from onEvent ends in uploadCurrentItem.
        if (null != executor) {
            executor.shutdown();
            executor = null;
        }
        syncing = false;
        autoStartExecutor = false;
        retryCount = 0;
    }

    /**
     * 立即停止同步
     */
    public void cancelSync() {
        // Unlike stopSync, shutdownNow also interrupts a running task and drops tasks still
        // waiting.
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
        }
        syncing = false;
        autoStartExecutor = false;
        retryCount = 0;
    }

    public void onMediaChanged(Context context, LocalMediaUpItem mediaItem) {
        if (mediaItem == null) {
            return;
        }
        if (!initialized) {
            LogUtil.debug("zfy", "has not init ignore");
            return;
        }
        File file = new File(mediaItem.getMediaPath());
        // Items whose file no longer exists are ignored.
        if (file.exists()) {
            int position = -1;
            // An upload record with this display name in the transfer database means the file was
            // already handed over, so it is not queued again.
            boolean inTasks = TransferDatabase.getInstance(context).queryTransferItem(mediaItem.getDisplayName(), FileApi.TRANSFER_UPLOAD) != null;
            if (!inTasks) {
                // Duplicates are found by path. New items go to the tail, so they upload after the
                // existing backlog.
                for (int i = 0; i < unSyncList.size(); i ++) {
                    if (mediaItem.getMediaPath().equals(unSyncList.get(i).getMediaPath())) {
                        position = i;
                        break;
                    }
                }
                if (position == -1) {
                    LogUtil.debug("zfy", "unSync list don't has this item, add");
                    unSyncList.add(mediaItem);
                    if (mediaItem.getMimeType().contains("image")) {
                        LogUtil.debug("zfy", "add unSyncImageList");
                        unSyncImageList.add(mediaItem);
                    } else if (mediaItem.getMimeType().contains("video")) {
                        LogUtil.debug("zfy", "add unSyncVideoList");
                        unSyncVideoList.add(mediaItem);
                    }
                }
            }
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Delivered on the main thread. Only upload events whose file name equals the current item's
     * display name are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent evt) {
        if (FileApi.TRANSFER_UPLOAD != evt.transferType) {
            return;
        }
        LogUtil.debug("zfy", "receive TransferStateEvent:" + evt.fileName + ";state=" + evt.state);
        if (currentItem != null && currentItem.getDisplayName().equals(evt.fileName)) {
            if (evt.state == FileApi.STATE_FINISHED) {
                // retryCount counts failures in a row and is reset by a success or a stop.
                retryCount = 0;
                // 根据文件类型从队列中删除
                if (CustomizeFileMapper.getMimeType(evt.fileName).contains("image")) {
                    // The typed queue is picked by the MIME type derived from the file name. Each
                    // queue is searched by display name, and only its first match is removed.
                    for (int i = 0; i < unSyncImageList.size(); i ++) {
                        if (evt.fileName.equals(unSyncImageList.get(i).getDisplayName())) {
                            unSyncImageList.remove(i);
                            break;
                        }
                    }
                } else if (CustomizeFileMapper.getMimeType(evt.fileName).contains("video")) {
                    for (int i = 0; i < unSyncVideoList.size(); i ++) {
                        if (evt.fileName.equals(unSyncVideoList.get(i).getDisplayName())) {
                            unSyncVideoList.remove(i);
                            break;
                        }
                    }
                }
                for (int i = 0; i < unSyncList.size(); i ++) {
                    if (evt.fileName.equals(unSyncList.get(i).getDisplayName())) {
                        unSyncList.remove(i);
                        break;
                    }
                }
                // Records the uploaded name in the synced map, as a remote listing would.
                syncedModifyTimes.put(evt.fileName, String.valueOf(currentItem.getModifiedDate()));
                recordSyncCount(BritetraSpaceApplication.getContext());
                LogUtil.debug("zfy", evt.fileName + " sync success,start next");
                // syncing has to be cleared first, or startSync returns at its syncing check. With
                // autoInit and autoStartExecutor false, the chain goes on only with built queues
                // and a live executor.
                syncing = false;
                startSync(BritetraSpaceApplication.getContext(), false, false, false);
            } else if (evt.state == FileApi.STATE_FAILED) {
                LogUtil.debug("zfy", evt.fileName + " sync failed,retry sync");
                syncing = false;
                // Example: after the first and second failures in a row the same item is picked
                // again, since it is still first in its queue. The third failure stops syncing and
                // removes it from unSyncList only, so a copy may remain in the image or video
                // queue.
                retryCount ++;
                if (retryCount >= 3) {
                    stopSync();
                    for (int i = 0; i < unSyncList.size(); i ++) {
                        if (evt.fileName.equals(unSyncList.get(i).getDisplayName())) {
                            unSyncList.remove(i);
                            break;
                        }
                    }
                } else {
                    startSync(BritetraSpaceApplication.getContext(), false, false, false);
                }
            }
        }
    }

    public int getPendingCount(Context context) {
        // With both switches on it adds the image and video queues, so items of other MIME types
        // in unSyncList are not counted. With no switch on it returns 0.
        if (AutoUpdatePrefs.isImageSyncEnabled(context)
                && AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            return unSyncImageList.size() + unSyncVideoList.size();
        } else if (AutoUpdatePrefs.isImageSyncEnabled(context)) {
            return unSyncImageList.size();
        } else if (AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            return unSyncVideoList.size();
        } else {
            return 0;
        }
    }

    public LocalMediaUpItem getCurrentItem() {
        return currentItem;
    }
    public void checkSyncReady(Context context, ResultCallback listener) {
        // Reports true only when the queue for the current switches is empty.
        if (!initialized) {
            // When not initialized, the listener gets false and "init error" at once, then a
            // second call when init ends, carrying the empty-queue result or the init error.
            initSyncFolder(context.getApplicationContext(), (result, errorMsg) -> {
                if (result) {
                    listener.onResult(isQueueEmpty(context), null);
                } else {
                    LogUtil.debug("zfy", "init failed");
                    listener.onResult(false, "init error," + errorMsg);
                }
            });
            LogUtil.debug("zfy", "has not init");
            listener.onResult(false, "init error");
        } else {
            listener.onResult(isQueueEmpty(context), null);
        }
    }

    private boolean isQueueEmpty(Context context) {
        // With every switch off no branch runs and the result is false, whereas getPendingCount
        // returns 0 in that case.
        boolean result = false;
        // 判断队列是否为空
        if (AutoUpdatePrefs.isImageSyncEnabled(context)
                && AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            if (unSyncList.size() == 0) {
                result = true;
            }
        } else if (AutoUpdatePrefs.isImageSyncEnabled(context)) {
            if (unSyncImageList.size() == 0) {
                result = true;
            }
        } else if (AutoUpdatePrefs.isVideoSyncEnabled(context)) {
            if (unSyncVideoList.size() == 0) {
                result = true;
            }
        }
        return result;
    }

    public synchronized void recordSyncCount(Context context) {
        String todayDate = FormatUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
        // The count belongs to the stored date. A stored date other than today resets it to 0
        // before adding, so the first sync of a new day stores 1.
        if (!todayDate.equals(AutoUpdatePrefs.getSyncCountDate(context))) {
            AutoUpdatePrefs.setSyncCount(context, 0);
            AutoUpdatePrefs.setSyncCountDate(context, todayDate);
        }
        int count = AutoUpdatePrefs.getSyncCount(context);
        AutoUpdatePrefs.setSyncCount(context, count + 1);
    }

    public synchronized int getTodaySyncCount(Context context) {
        String todayDate = FormatUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
        // Reads without writing: a stored date other than today yields 0, and the stored count
        // stays until recordSyncCount resets it.
        if (!todayDate.equals(AutoUpdatePrefs.getSyncCountDate(context))) {
            return 0;
        }
        return AutoUpdatePrefs.getSyncCount(context);
    }
}
