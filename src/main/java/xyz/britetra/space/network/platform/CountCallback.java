package xyz.britetra.space.network.platform;

/**
 * The reply's code is reported through onSuccess or onFailed.
 */
public interface CountCallback {
    void onSuccess(int code);

    void onFailed(int code);

    void onError(String errorMessage);
}
