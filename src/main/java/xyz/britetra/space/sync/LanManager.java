package xyz.britetra.space.sync;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.UrlConfig;

/**
 * Whether the box in use is reached over the local network. queryStatus asks the box's LAN
 * address for its status and keeps the answer; switching boxes resets it.
 */
public class LanManager {
    private static final String TAG = LanManager.class.getSimpleName();
    private static LanManager instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    private volatile boolean lanAccess;

    private LanManager() {
    }

    public static synchronized LanManager getInstance() {
        if (instance == null) {
            instance = new LanManager();
        }
        return instance;
    }

    /**
     * Asks the box on the LAN for its status on the thread pool, keeps whether it answered and
     * reports that to callback on the pool thread.
     */
    public void queryStatus(OperationCallback callback) {
        ThreadPoolManager.getInstance().execute(() -> {
            boolean reachable;
            String message = null;
            Request request = new Request.Builder().url(UrlConfig.getLanUrl() + "space/status").build();
            try (Response response = client.newCall(request).execute()) {
                reachable = response.isSuccessful();
            } catch (IOException | IllegalArgumentException e) {
                reachable = false;
                message = e.getMessage();
                LogUtil.debug(TAG, "lan status error: " + message);
            }
            lanAccess = reachable;
            if (callback != null) {
                callback.onResult(reachable, message);
            }
        });
    }

    public void setLanAccess(boolean lanAccess) {
        this.lanAccess = lanAccess;
    }

    public boolean isLanConnected() {
        return lanAccess;
    }
}
