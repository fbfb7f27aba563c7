package xyz.britetra.space.network.userinfo;

/**
 * Receives the invite link the box made (results), a refusal, or a request error.
 */
public interface UserInviteCallback {
    void onSuccess(String code, String message, String requestId, String results);

    void onFailed(String code, String message, String requestId);

    void onError(String msg);
}
