package xyz.britetra.space.network.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.util.ThreadPoolManager;

public class FeedbackHelper {
    private static final String TAG = FeedbackHelper.class.getSimpleName();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private FeedbackHelper() {
        throw new AssertionError("not allow to be instantiation!");
    }

    /**
     * Success is passed on only when a file really exists at filePath. A reported path with no
     * file becomes onEmpty.
     */
    public static void downloadApp(String appName, String downloadUrl, String targetPath, AppDownloadCallback callback) {
        PlatformManager.downloadApp(appName, downloadUrl, targetPath, new DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                File file = new File(filePath);
                if (file.exists()) {
                    if (callback != null) {
                        callback.onSuccess(filePath);
                    }
                } else {
                    if (callback != null) {
                        callback.onEmpty();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    /**
     * Runs on the shared thread pool, so the caller's thread is not blocked by the upload. The
     * result is handed to the main thread.
     */
    public static void uploadFile(String filePath, OperationCallback callback) {
        ThreadPoolManager.getInstance().execute(() -> {
            PlatformManager.uploadFile(filePath, onMainThread(callback));
        });
    }

    /**
     * The database lookup and the submit both run on a pool thread. The domain is read first
     * because the proposal is sent with it. The result is handed to the main thread.
     */
    public static void submitFeedback(Context context, String content, String email, String phoneNumber, ArrayList<String> uploadedPathList, OperationCallback callback) {
        ThreadPoolManager.getInstance().execute(() -> {
            String userDomain = null;
            // domain of the first box whose status is 3
            List<Map<String, String>> values = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
            if (values != null) {
                for (Map<String, String> entry : values) {
                    // Null rows are skipped. The first non-null row is used even if its domain is
                    // null, and userDomain stays null when no row matches.
                    if (entry == null) {
                        continue;
                    }
                    userDomain = entry.get("domain");
                    break;
                }
            }
            PlatformManager.submitProposal(content, email, phoneNumber, uploadedPathList, userDomain, onMainThread(callback));
        });
    }

    private static OperationCallback onMainThread(OperationCallback callback) {
        return (result, extraMsg) -> MAIN_HANDLER.post(() -> callback.onResult(result, extraMsg));
    }
}
