package xyz.britetra.space.network.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import xyz.britetra.space.util.LogUtil;

/**
 * Grants a login waiting on the platform under a platform key (read from its QR code) with the box
 * key the box issued. Blocks, so callers run it off the main thread.
 */
public class PlatformKeyClient {
    private static final String TAG = PlatformKeyClient.class.getSimpleName();

    private PlatformKeyClient() {
    }

    public static void bindPlatformKey(String boxKey, String domain, String publicKey, String platformKey, CountCallback callback) {
        try {
            JsonObject bind = new JsonObject();
            bind.addProperty("boxKey", boxKey);
            bind.addProperty("userDomain", domain);
            bind.addProperty("boxPubKey", publicKey);
            bind.addProperty("platformKey", platformKey);
            JsonObject reply = PlatformManager.getService().bindPlatformKey(bind).blockingFirst();
            JsonElement code = reply == null ? null : reply.get("codeInt");
            int codeInt = code == null || code.isJsonNull() ? -1 : code.getAsInt();
            if (codeInt == 200) {
                callback.onSuccess(codeInt);
            } else {
                callback.onFailed(codeInt);
            }
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "bind platform key error: " + e);
            callback.onError(e.getMessage());
        }
    }
}
