package xyz.britetra.space.network.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.UrlConfig;

/**
 * Client of a box's gateway: token creation and refresh, version answers, and the calls sealed with
 * the session's secret key that the file, member and backup APIs are made of. Every method here
 * blocks, so callers run it off the main thread.
 */
public class GatewayClient {
    private static final String TAG = GatewayClient.class.getSimpleName();
    public static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Gson GSON = new Gson();
    private static final Map<String, GatewayApi> SERVICES = new HashMap<>();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private GatewayClient() {
    }

    /**
     * The Retrofit service of the gateway at boxDomain, or of the server the settings name.
     */
    public static synchronized GatewayApi getService(String boxDomain) throws IOException {
        String baseUrl = UrlConfig.getBoxUrl(boxDomain);
        if (baseUrl == null) {
            throw new IOException("no box domain");
        }
        GatewayApi service = SERVICES.get(baseUrl);
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(GatewayApi.class);
            SERVICES.put(baseUrl, service);
        }
        return service;
    }

    private static String activeDomain(Context context) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        return comm == null ? null : comm.getBoxDomain();
    }

    /**
     * Asks the gateway of the box in use for the latest box package (isBox) or app package, on
     * the shared pool; the callback runs there.
     */
    public static void checkVersion(Context context, boolean isBox, VersionCheckCallback callback) {
        String domain = activeDomain(context);
        String appName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(appName, 0).versionName;
        } catch (Exception e) {
            version = null;
        }
        String appVersion = version;
        enqueue(false, () -> isBox
                ? getService(domain).getBoxVersion(UUID.randomUUID().toString(), appName, "android", appVersion).blockingFirst()
                : getService(domain).getAppVersion(UUID.randomUUID().toString(), appName, "android", appVersion, "android").blockingFirst(),
                callback::onSuccess, callback::onError);
    }

    /**
     * The version the box in use runs, as the callback's message.
     */
    public static void getCurrentBoxVersion(Context context, OperationCallback callback) {
        String domain = activeDomain(context);
        enqueue(false, () -> getService(domain).getCurrentBoxVersion(UUID.randomUUID().toString()).blockingFirst(), body -> {
            boolean ok = body != null && body.codeInt != null && body.codeInt == 200 && body.results != null;
            callback.onResult(ok, ok ? body.results.version : null);
        }, msg -> callback.onResult(false, msg));
    }

    /**
     * Asks for a new access token. The temporary secret goes out sealed with the auth key, and the
     * new secret key comes back sealed with the temporary secret.
     */
    public static void createToken(String deviceName, String deviceId, CreateTokenInfo tokenInfo, boolean forceRefresh, Context context, String boxDomain, String boxUuid, String accessKey, String tmpSecret, String requestId, TokenCallback callback) {
        try {
            tokenInfo.setTmpEncryptedSecret(encrypt(tmpSecret, accessKey, null, null));
            CreateTokenResult result = getService(boxDomain).createToken(requestId, tokenInfo).blockingFirst();
            onTokenResult(result, boxUuid, deviceId, boxDomain, tmpSecret, callback);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "create token error: " + e);
            callback.onError(e.getMessage());
        } finally {
            callback.onComplete();
        }
    }

    /**
     * Exchanges the refresh token for a new access token, as createToken does.
     */
    public static void refreshToken(String deviceName, String deviceId, String tmpSecret, RefreshTokenInfo refreshTokenInfo, boolean forceRefresh, Context context, String boxDomain, String accessKey, String boxUuid, String requestId, TokenCallback callback) {
        try {
            CreateTokenResult result = getService(boxDomain).refreshToken(requestId,
                    encrypt(tmpSecret, accessKey, null, null), refreshTokenInfo).blockingFirst();
            onTokenResult(result, boxUuid, deviceId, boxDomain, tmpSecret, callback);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "refresh token error: " + e);
            callback.onError(e.getMessage());
        } finally {
            callback.onComplete();
        }
    }

    /**
     * Passes on the token with its refresh token, the opened secret key, the expiry in epoch ms,
     * and the AlgorithmConfig as JSON.
     */
    private static void onTokenResult(CreateTokenResult result, String boxUuid, String deviceId, String boxDomain, String tmpSecret, TokenCallback callback) throws GeneralSecurityException {
        if (result == null || result.accessToken == null) {
            callback.onError(result == null ? null : result.code);
            return;
        }
        String secretKey = decrypt(result.encryptedSecret, tmpSecret, null, null);
        Long expiresTime = result.expiresAtEpochSeconds == null ? null : result.expiresAtEpochSeconds * 1000L;
        callback.onSuccess(boxUuid, deviceId, boxDomain, result.accessToken, result.refreshToken, secretKey,
                tmpSecret, expiresTime, GSON.toJson(result.algorithmConfig), result.code);
    }

    /**
     * Sends one call (service, api, params) sealed with secretKey and returns the opened reply as
     * type. A refused token comes back unsealed, with its code and no results.
     */
    public static <T extends BaseResponseBody> T call(String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, String service, String api, Map<String, Object> params, Class<T> type) throws IOException {
        JsonObject reply;
        try {
            reply = getService(boxDomain).call(UUID.randomUUID().toString(),
                    sealCall(accessToken, secretKey, transformation, ivParams, service, api, params)).blockingFirst();
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        return openReply(reply, secretKey, transformation, ivParams, type);
    }

    /**
     * Sends a file's bytes with the sealed call describing where they go.
     */
    public static <T extends BaseResponseBody> T upload(String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, Map<String, Object> params, File file, Class<T> type) throws IOException {
        JsonObject call = sealCall(accessToken, secretKey, transformation, ivParams, "file", "upload", params);
        JsonObject reply;
        try {
            reply = getService(boxDomain).upload(UUID.randomUUID().toString(),
                    MultipartBody.Part.createFormData("call", null, RequestBody.create(MediaType.parse("application/json"), call.toString())),
                    MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file)))
                    .blockingFirst();
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        return openReply(reply, secretKey, transformation, ivParams, type);
    }

    /**
     * Writes the bytes of the file the call names (service "file", api "download" or "thumbnail")
     * to target, replacing it. A refused call leaves target untouched and throws.
     */
    public static void download(String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, String api, Map<String, Object> params, File target) throws IOException {
        JsonObject call = sealCall(accessToken, secretKey, transformation, ivParams, "file", api, params);
        Response<ResponseBody> response = getService(boxDomain).download(UUID.randomUUID().toString(), call).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("download refused: " + response.code());
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File part = new File(target.getPath() + ".part");
        try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonObject sealCall(String accessToken, String secretKey, String transformation, String ivParams, String service, String api, Map<String, Object> params) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("service", service);
        inner.addProperty("api", api);
        inner.add("params", GSON.toJsonTree(params == null ? new HashMap<>() : params));
        JsonObject call = new JsonObject();
        call.addProperty("accessToken", accessToken);
        try {
            call.addProperty("body", encrypt(inner.toString(), secretKey, transformation, ivParams));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("cannot seal call: " + e.getMessage(), e);
        }
        return call;
    }

    private static <T extends BaseResponseBody> T openReply(JsonObject reply, String secretKey, String transformation, String ivParams, Class<T> type) throws IOException {
        if (reply == null) {
            throw new IOException("empty reply");
        }
        JsonElement sealed = reply.get("body");
        if (sealed == null || sealed.isJsonNull()) {
            return GSON.fromJson(reply, type);
        }
        try {
            return GSON.fromJson(decrypt(sealed.getAsString(), secretKey, transformation, ivParams), type);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("cannot open reply: " + e.getMessage(), e);
        }
    }

    /**
     * Runs request on the shared pool and hands its result, or its error text, to the main thread
     * when mainThread is set, else on the pool thread.
     */
    public static <T> void enqueue(boolean mainThread, Callable<T> request, Consumer<T> reply, Consumer<String> error) {
        ThreadPoolManager.getInstance().execute(() -> {
            Runnable result;
            try {
                T body = request.call();
                result = () -> reply.accept(body);
            } catch (Exception e) {
                LogUtil.error(TAG, "request error: " + e);
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                result = () -> error.accept(msg);
            }
            if (mainThread) {
                MAIN_HANDLER.post(result);
            } else {
                result.run();
            }
        });
    }

    /**
     * Seals text with an AES key drawn from key (its SHA-256) and the Base64 iv (zeros when
     * absent); returns Base64.
     */
    public static String encrypt(String text, String key, String transformation, String iv) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, transformation, iv);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String sealed, String key, String transformation, String iv) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, transformation, iv);
        return new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String transformation, String iv) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("no key");
        }
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] ivBytes = TextUtils.isEmpty(iv) ? new byte[16] : Base64.getDecoder().decode(iv);
        Cipher cipher = Cipher.getInstance(TextUtils.isEmpty(transformation) ? DEFAULT_TRANSFORMATION : transformation);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
