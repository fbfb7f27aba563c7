package xyz.britetra.space.network.gateway;

/**
 * Receives the gateway's version answer or a request error.
 */
public interface VersionCheckCallback {
    void onSuccess(VersionCheckResponseBody result);

    void onError(String msg);
}
