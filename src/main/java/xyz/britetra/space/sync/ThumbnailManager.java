package xyz.britetra.space.sync;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * Fetches the thumbnails of box pictures and videos, one at a time, into the place
 * FileApi.getThumbImagePath names, and tells the listener of each one that arrived.
 */
public class ThumbnailManager {
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    private static ThumbnailManager instance;

    private final Set<String> queue = new LinkedHashSet<>();
    private String loading;
    private ThumbnailListener listener;

    private ThumbnailManager() {
    }

    public static synchronized ThumbnailManager getInstance() {
        if (instance == null) {
            instance = new ThumbnailManager();
        }
        return instance;
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the thumbnail of the box file with uuid unless it is queued or on its way already.
     */
    public synchronized void enqueue(String uuid) {
        if (uuid != null && !uuid.equals(loading)) {
            queue.add(uuid);
        }
    }

    /**
     * Starts on the queue unless a thumbnail is on its way already.
     */
    public synchronized void start() {
        if (loading != null || queue.isEmpty()) {
            return;
        }
        Context context = BritetraSpaceApplication.getContext();
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            queue.clear();
            return;
        }
        String uuid = queue.iterator().next();
        queue.remove(uuid);
        loading = uuid;
        FileApi.downloadThumbnail(context, comm, uuid, true, new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                if (finish(uuid) && listener != null) {
                    listener.onThumbnailLoaded(uuid);
                }
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                finish(uuid);
            }

            @Override
            public void onError(String msg) {
                LogUtil.debug(TAG, "no thumbnail for " + uuid + ": " + msg);
                finish(uuid);
            }
        });
    }

    /**
     * Drops the queue; a thumbnail on its way is kept but not announced.
     */
    public synchronized void cancelAll() {
        queue.clear();
        loading = null;
    }

    private boolean finish(String uuid) {
        boolean current;
        synchronized (this) {
            current = uuid.equals(loading);
            if (current) {
                loading = null;
            }
        }
        start();
        return current;
    }

    public interface ThumbnailListener {
        void onThumbnailLoaded(String uuid);
    }
}
