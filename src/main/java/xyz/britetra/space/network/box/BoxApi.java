package xyz.britetra.space.network.box;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayClient;

/**
 * The box's login grants: an auth code and box key for a login shown by QR code, and the box key
 * handed back to confirm it. Both run on the shared pool.
 */
public class BoxApi {
    private static final Gson GSON = new Gson();

    private BoxApi() {
    }

    private static class AuthCodeResponseBody extends BaseResponseBody {
        AuthCodeResults results;
    }

    private static class AuthCodeResults {
        String authCode;
        String boxKey;
    }

    private static boolean isOk(BaseResponseBody body) {
        return body != null && body.codeInt != null && body.codeInt == 200;
    }

    /**
     * Asks the box, as this signed-in client, for an auth code and box key for a new login.
     */
    public static void requestAuthCode(Context context, String boxDomain, String accessToken, String authKey, String clientUuid, String boxName, String boxUuid, String secretKey, String transformation, String ivParams, boolean mainThread, BoxAuthListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("authKey", authKey);
        params.put("clientUUID", clientUuid);
        params.put("boxName", boxName);
        params.put("boxUUID", boxUuid);
        GatewayClient.enqueue(mainThread, () -> GatewayClient.call(boxDomain, accessToken, secretKey, transformation,
                ivParams, "auth", "code", params, AuthCodeResponseBody.class), body -> {
            if (isOk(body) && body.results != null) {
                listener.onSuccess(body.codeInt, body.message, body.results.authCode, body.results.boxKey);
            } else {
                listener.onFailed(body == null || body.codeInt == null ? -1 : body.codeInt, body == null ? null : body.message);
            }
        }, listener::onError);
    }

    /**
     * Hands the box key back to the box at boxDomain, which accepts only a key it issued.
     */
    public static void sendBoxKey(Context context, String boxDomain, String boxUuid, String boxKey, boolean mainThread, BoxRequestListener listener) {
        JsonObject request = new JsonObject();
        request.addProperty("boxUUID", boxUuid);
        request.addProperty("boxKey", boxKey);
        GatewayClient.enqueue(mainThread, () -> GSON.fromJson(GatewayClient.getService(boxDomain).verifyBoxKey(request).blockingFirst(),
                BaseResponseBody.class), body -> {
            if (isOk(body)) {
                listener.onSuccess(body.requestId);
            } else {
                listener.onFailed(body == null ? null : body.requestId);
            }
        }, listener::onError);
    }
}
