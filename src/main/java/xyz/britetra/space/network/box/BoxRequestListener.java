package xyz.britetra.space.network.box;

/**
 * Receives the box's acceptance or refusal of a request, with the request id, or a request error.
 */
public interface BoxRequestListener {
    void onError(String msg);

    void onFailed(String requestId);

    void onSuccess(String requestId);
}
