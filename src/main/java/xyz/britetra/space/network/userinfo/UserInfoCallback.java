package xyz.britetra.space.network.userinfo;

/**
 * Receives the result of joining a box: its uuid and the client's auth key, a refusal with its code
 * and message, or a request error.
 */
public interface UserInfoCallback {
    void onSuccess(String boxUuid, String authKey, String code, String message);

    void onError(String code, String message);

    void onFailure(String msg);
}
