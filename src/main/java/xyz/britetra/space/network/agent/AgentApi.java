package xyz.britetra.space.network.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.GeneralSecurityException;

import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.UrlConfig;

/**
 * The box agent on the local network: binding the box after Bluetooth pairing, with or without its
 * password, and changing that password. Bodies are sealed with the key and vector pairing gave.
 * Every method blocks.
 */
public class AgentApi {
    private static final String TAG = AgentApi.class.getSimpleName();
    private static final Gson GSON = new Gson();

    private AgentApi() {
    }

    private static class AgentResponseBody extends BaseResponseBody {
        Integer status;
        String results;
    }

    private static AgentResponseBody send(String baseUrl, boolean connect, JsonObject payload, String key, String iv) throws IOException, GeneralSecurityException {
        JsonObject request = new JsonObject();
        request.addProperty("body", GatewayClient.encrypt(payload.toString(), key, null, iv));
        JsonObject reply = connect ? GatewayClient.getService(baseUrl).connect(request).blockingFirst()
                : GatewayClient.getService(baseUrl).changePassword(request).blockingFirst();
        return GSON.fromJson(reply, AgentResponseBody.class);
    }

    /**
     * What pairing on the local network gave: the agent's code (409: the box is already bound) and,
     * on 200, the box with this phone's auth key and the key that seals the agent requests after it.
     */
    public static class PairResult extends BaseResponseBody {
        public PairResults results;
    }

    public static class PairResults {
        public String boxUuid;
        public String boxName;
        public String publicKey;
        public String domain;
        public String authKey;
        public String regKey;
    }

    /**
     * Registers this phone as the admin's with the box at baseUrl: the client key goes out sealed
     * with the box's public key and becomes the phone's auth key. Null when the box cannot be
     * reached.
     */
    public static PairResult pair(String baseUrl, String clientUuid, String clientKey, String phoneModel) {
        try {
            JsonObject info = GatewayClient.getService(baseUrl).getPairInfo().blockingFirst();
            String publicKey = info.getAsJsonObject("results").get("publicKey").getAsString();
            JsonObject pair = new JsonObject();
            pair.addProperty("clientUUID", clientUuid);
            pair.addProperty("encryptedClientKey", UserInfoApi.sealWithPublicKey(clientKey, publicKey));
            pair.addProperty("phoneModel", phoneModel);
            PairResult result = GSON.fromJson(GatewayClient.getService(baseUrl).pair(pair).blockingFirst(), PairResult.class);
            if (result != null && result.results != null) {
                result.results.publicKey = publicKey;
            }
            return result;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "pair error: " + e);
            return null;
        }
    }

    public static void connectByBle(String baseUrl, String bleKey, String bleIv, AgentConnectCallback callback) {
        connect(baseUrl, null, bleKey, bleIv, callback);
    }

    public static void connectWithPassword(String baseUrl, String password, String bleKey, String bleIv, AgentConnectCallback callback) {
        connect(baseUrl, password, bleKey, bleIv, callback);
    }

    /**
     * Code 200 means bound. Code 202 means the agent is not ready yet, and the matching connect hook
     * gets the request to repeat.
     */
    private static void connect(String baseUrl, String password, String bleKey, String bleIv, AgentConnectCallback callback) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("password", password);
            AgentResponseBody body = send(baseUrl, true, payload, bleKey, bleIv);
            Integer code = body == null ? null : body.codeInt;
            if (code != null && code == 202) {
                if (password == null) {
                    callback.onConnectByBle(body.message, baseUrl, bleKey, bleIv);
                } else {
                    callback.onConnectWithPassword(body.message, baseUrl, password, bleKey, bleIv);
                }
            } else {
                callback.onResult(body == null ? null : body.results, code, body == null ? null : body.status);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "connect error: " + e);
            callback.onError(e.getMessage(), null);
        }
    }

    /**
     * Changes the password of the box with uuid on the local network; the body is sealed with
     * ticket and iv. Codes below 400 go to onSuccess.
     */
    public static void changePassword(String uuid, String oldPwd, String newPwd, String iv, String ticket, AgentCallback callback) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("uuid", uuid);
            payload.addProperty("oldPassword", oldPwd);
            payload.addProperty("newPassword", newPwd);
            AgentResponseBody body = send(UrlConfig.getLanUrl(), false, payload, ticket, iv);
            Integer code = body == null ? null : body.codeInt;
            if (code != null && code < 400) {
                callback.onSuccess(body.requestId, code);
            } else {
                callback.onFailed(body == null ? null : body.requestId, code);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "change password error: " + e);
            callback.onError(e.getMessage());
        }
    }
}
