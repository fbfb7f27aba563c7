package xyz.britetra.space.network.userinfo;

/**
 * Receives the box's answer to removing a member, a refusal, or a request error.
 */
public interface UserDeleteCallback {
    void onSuccess(String code, String message, String requestId, String results);

    void onFailed(String code, String message, String requestId);

    void onError(String msg);
}
