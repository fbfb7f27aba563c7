/*
 * Wraps the box's member calls. getInviteInfo and joinByInvite call the box at a given sub domain
 * and wait for its reply on the calling thread; joinByInvite first seals the client key with
 * sealWithPublicKey. createInvite, deleteUser and updateMember go through memberCall with a
 * session, and syncUserInfo uses the stored session. Each parses the reply into a private body
 * type, and isOk must pass before any results are handed on.
 */
package xyz.britetra.space.network.userinfo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * The box's member service: joining a box by invite, making invite links, removing members,
 * changing their names, and keeping the box row's member list. getInviteInfo and joinByInvite
 * block; the others run on the shared pool.
 */
public class UserInfoApi {
    private static final String TAG = UserInfoApi.class.getSimpleName();
    /**
     * One Gson instance serves every call; Gson instances are thread-safe, so pool threads can use
     * it at the same time.
     */
    private static final Gson GSON = new Gson();

    private UserInfoApi() {
    }

    /**
     * Gson fills these private bodies by field name, and each type differs only in how it reads
     * results.
     */
    private static class InviteKeyResponseBody extends BaseResponseBody {
        InviteKeyResults results;
    }

    private static class InviteKeyResults {
        String publicKey;
    }

    private static class JoinResponseBody extends BaseResponseBody {
        JoinResults results;
    }

    private static class JoinResults {
        String boxUuid;
        String authKey;
    }

    private static class TextResponseBody extends BaseResponseBody {
        String results;
    }

    /**
     * results stays a raw JsonObject because syncUserInfo stores it as JSON text and does not read
     * it.
     */
    private static class MemberListResponseBody extends BaseResponseBody {
        JsonObject results;
    }

    /**
     * codeInt is checked for null first, so comparing it with 200 never unboxes null. A null body
     * or any other code, such as 413, counts as not ok.
     */
    private static boolean isOk(BaseResponseBody body) {
        return body != null && body.codeInt != null && body.codeInt == 200;
    }

    /**
     * Asks the box at subDomain for the public key of the box the invite code belongs to.
     */
    public static void getInviteInfo(String inviteCode, String subDomain, BoxKeyListener listener) {
        // A reply without a public key is treated as a refusal. A thrown request error goes to
        // onError with its message instead.
        try {
            JsonObject reply = GatewayClient.getService(subDomain).getInviteKey(inviteCode).blockingFirst();
            InviteKeyResponseBody body = GSON.fromJson(reply, InviteKeyResponseBody.class);
            if (isOk(body) && body.results != null && body.results.publicKey != null) {
                listener.onSuccess(body.results.publicKey);
            } else {
                listener.onFailed();
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "invite info error: " + e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Joins the box as member aoId. The client key goes out sealed with the box's public key
     * (boxKey) and comes back as the client's auth key once the box has opened it.
     */
    public static void joinByInvite(String boxKey, String clientUuid, String inviteCode, String clientKey, String clientName, String clientEquipment, String subDomain, String aoId, UserInfoCallback callback) {
        try {
            JsonObject join = new JsonObject();
            join.addProperty("clientUUID", clientUuid);
            join.addProperty("inviteCode", inviteCode);
            join.addProperty("encryptedClientKey", sealWithPublicKey(clientKey, boxKey));
            join.addProperty("nickName", clientName);
            join.addProperty("phoneModel", clientEquipment);
            join.addProperty("aoId", aoId);
            // The request is sent only after sealing has worked. A null body gives onError with a
            // null code and message. Thrown errors, including a key that fails to decode or is too
            // small for the text, go to onFailure.
            JoinResponseBody body = GSON.fromJson(GatewayClient.getService(subDomain).joinByInvite(join).blockingFirst(), JoinResponseBody.class);
            if (isOk(body) && body.results != null) {
                callback.onSuccess(body.results.boxUuid, body.results.authKey, body.code, body.message);
            } else {
                callback.onError(body == null ? null : body.code, body == null ? null : body.message);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtil.error(TAG, "join error: " + e);
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Seals text with an RSA public key given as Base64 X.509, with or without PEM lines.
     */
    public static String sealWithPublicKey(String text, String publicKey) throws GeneralSecurityException {
        // Removes any "-----BEGIN ...-----" and "-----END ...-----" lines and all whitespace,
        // which leaves bare Base64. Input that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        // PKCS#1 v1.5 padding uses 11 bytes, so a 2048-bit key (256 bytes) seals at most 245 bytes
        // of UTF-8 text; longer text makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Shared path for createInvite, deleteUser and updateMember. It sends api to the "member"
     * service with the session's domain, token, secret key, transformation and IV. A reply that is
     * not ok goes to reply with false. A null reply is replaced by an empty body, so handlers can
     * read its fields, which are then null. Request errors go straight to error.
     */
    private static void memberCall(GatewayCommunicationBase comm, String api, Map<String, Object> params, boolean mainThread, TextReply reply, Consumer<String> error) {
        GatewayClient.enqueue(mainThread, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(),
                comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(), "member", api, params,
                TextResponseBody.class), body -> {
            if (isOk(body)) {
                reply.onReply(true, body);
            } else {
                reply.onReply(false, body == null ? new TextResponseBody() : body);
            }
        }, error);
    }

    private interface TextReply {
        void onReply(boolean ok, TextResponseBody body);
    }

    /**
     * Makes an invite link for member aoId; a code ending in 413 means the box holds all the
     * members it can.
     */
    public static void createInvite(Context context, String boxUuid, String boxDomain, String aoId, String accessToken, String secretKey, String ivParams, boolean mainThread, UserInviteCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("aoId", aoId);
        // The session is built from the given values, and the box's reply text is handed to
        // onSuccess as results, unchanged.
        memberCall(new GatewayCommunicationBase(boxUuid, null, boxDomain, accessToken, secretKey, null, ivParams),
                "invite", params, mainThread, (ok, body) -> {
                    if (ok) {
                        callback.onSuccess(body.code, body.message, body.requestId, body.results);
                    } else {
                        callback.onFailed(body.code, body.message, body.requestId);
                    }
                }, callback::onError);
    }

    /**
     * Removes member aoId and every phone it signed in with.
     */
    public static void deleteUser(Context context, String boxUuid, String boxDomain, String aoId, String accessToken, String secretKey, String ivParams, boolean mainThread, UserDeleteCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("aoId", aoId);
        memberCall(new GatewayCommunicationBase(boxUuid, null, boxDomain, accessToken, secretKey, null, ivParams),
                "delete", params, mainThread, (ok, body) -> {
                    if (ok) {
                        callback.onSuccess(body.code, body.message, body.requestId, body.results);
                    } else {
                        callback.onFailed(body.code, body.message, body.requestId);
                    }
                }, callback::onError);
    }

    /**
     * Changes member aoId's nickname and signature; a null value leaves that one as it is.
     */
    public static void updateMember(GatewayCommunicationBase comm, String aoId, String nickName, String signature, boolean mainThread, OperationCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("aoId", aoId);
        params.put("nickName", nickName);
        params.put("signature", signature);
        // The callback gets ok together with the reply's code, which is null after a null reply. A
        // request error reports false, with the error message where the code would go.
        memberCall(comm, "update", params, mainThread, (ok, body) -> callback.onResult(ok, body.code),
                msg -> callback.onResult(false, msg));
    }

    /**
     * Fetches the members of the box in use (uuid, bind) and stores them in its row's "userinfo"
     * column, keyed by each phone's client uuid.
     */
    public static void syncUserInfo(String boxUuid, String boxBind, String boxDomain, boolean force) {
        Context context = BritetraSpaceApplication.getContext();
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        // Nothing is fetched unless the stored session belongs to boxUuid, because the call uses
        // that session's token and keys. The request itself still goes to the boxDomain passed in.
        if (comm == null || !boxUuid.equals(comm.getBoxUuid())) {
            return;
        }
        GatewayClient.enqueue(false, () -> GatewayClient.call(boxDomain, comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "member", "list", null, MemberListResponseBody.class), body -> {
            // The row map names the box by uuid and bind and carries the members' JSON text as
            // userinfo. A refused reply changes nothing, and a request error is only logged.
            if (isOk(body) && body.results != null) {
                Map<String, String> row = new HashMap<>();
                row.put("uuid", boxUuid);
                row.put("bind", boxBind);
                row.put("userinfo", body.results.toString());
                BoxDatabase.updateBox(context, row);
                BoxDatabase.notifyBoxChanged(context);
            }
        }, msg -> LogUtil.error(TAG, "sync user info error: " + msg));
    }
}
