/*
 * Sends requests to the platform and reports failures through the caller's listener or callback
 * rather than throwing them. getService keeps one shared Retrofit service and rebuilds it whenever
 * the configured platform address changes; PlatformKeyClient reaches the platform through it too.
 * A proposal's pictures go up first through uploadFile, and the URLs it reports are passed to
 * submitProposal as imageUrls. downloadApp uses its own OkHttpClient instead of the service, so
 * its url may point anywhere.
 */
package xyz.britetra.space.network.platform;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.UrlConfig;

/**
 * Client of the maker's platform: feedback proposals and their pictures, questionnaires, login
 * grants, and app package downloads. It holds the FeedbackService for the platform address the
 * settings give. uploadFile and submitProposal block; downloadApp runs on the shared pool.
 */
public class PlatformManager {
    private static final String TAG = PlatformManager.class.getSimpleName();
    /**
     * The base URL the cached service was built for, compared in getService to notice a changed
     * address.
     */
    private static String serviceUrl;
    private static FeedbackService service;

    private PlatformManager() {
    }

    /**
     * Synchronized so concurrent callers never build two services or see service and serviceUrl
     * out of step. A null address throws a RuntimeException, from equals or from Retrofit, which
     * the callers catch.
     */
    static synchronized FeedbackService getService() {
        String baseUrl = UrlConfig.getPlatformUrl();
        // For example, once the settings switch to another platform address, the next call sees a
        // different baseUrl and replaces the service; while the address stays the same, the first
        // service is reused.
        if (service == null || !baseUrl.equals(serviceUrl)) {
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(FeedbackService.class);
            // Set only after a successful build, so a failed build keeps the old service and URL
            // together.
            serviceUrl = baseUrl;
        }
        return service;
    }

    /**
     * Downloads url to the file appName in the folder targetPath.
     */
    public static void downloadApp(String appName, String url, String targetPath, DownloadListener listener) {
        ThreadPoolManager.getInstance().execute(() -> {
            File target = new File(targetPath, appName);
            // try-with-resources closes the Response on every path, the early return included.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body is reported with the status code, and nothing
                // is written.
                if (!response.isSuccessful() || body == null) {
                    listener.onError("download failed: " + response.code());
                    return;
                }
                File folder = target.getParentFile();
                // A folder that cannot be created is thrown, so the catch below reports it.
                if (folder != null && !folder.exists() && !folder.mkdirs()) {
                    throw new IOException("cannot create " + folder);
                }
                // Opening the stream replaces any existing file at target; bytes are copied in 8
                // KB chunks until read returns -1.
                try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                listener.onSuccess(target.getPath());
            } catch (IOException | RuntimeException e) {
                LogUtil.error(TAG, "download app error: " + e);
                listener.onError(e.getMessage());
            }
        });
    }

    /**
     * Uploads a picture for a proposal; success carries the URL the platform keeps it under.
     */
    public static void uploadFile(String path, OperationCallback callback) {
        // blockingFirst rethrows request failures as runtime exceptions, so catching
        // RuntimeException covers them.
        try {
            File file = new File(path);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            FeedbackFileUploadRespBody body = getService().uploadFile(UUID.randomUUID().toString(),
                    Collections.singletonList(part)).blockingFirst();
            // A reply without fileUrl counts as failure and passes null as the message.
            boolean success = body != null && body.fileUrl != null;
            callback.onResult(success, success ? body.fileUrl : null);
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "upload error: " + e);
            callback.onResult(false, e.getMessage());
        }
    }

    public static void submitProposal(String content, String email, String phoneNumber, ArrayList<String> imageUrls, String userDomain, OperationCallback callback) {
        FeedbackProposalReq req = new FeedbackProposalReq();
        req.content = content;
        req.email = email;
        req.phoneNumber = phoneNumber;
        if (imageUrls != null) {
            req.imageUrls.addAll(imageUrls);
        }
        req.userDomain = userDomain;
        // The raw body is parsed here and closed by the try block afterwards.
        try (ResponseBody body = getService().submitProposal(UUID.randomUUID().toString(), req).blockingFirst()) {
            JsonObject reply = new Gson().fromJson(body.string(), JsonObject.class);
            // A missing codeInt counts as failure, and a non-numeric one throws into the catch;
            // the message is passed back either way.
            boolean success = reply != null && reply.has("codeInt") && reply.get("codeInt").getAsInt() == 200;
            callback.onResult(success, reply == null || !reply.has("message") ? null : reply.get("message").getAsString());
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "submit error: " + e);
            callback.onResult(false, e.getMessage());
        }
    }
}
