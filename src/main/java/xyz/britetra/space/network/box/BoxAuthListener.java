package xyz.britetra.space.network.box;

/**
 * Receives the auth code and box key the box issued for a login, a refusal, or a request error.
 */
public interface BoxAuthListener {
    void onError(String msg);

    void onFailed(int code, String message);

    void onSuccess(int code, String msg, String authCode, String boxKey);
}
