package xyz.britetra.space.network.agent;

/**
 * Receives the box agent's answer code, a refusal code, or a request error.
 */
public interface AgentCallback {
    void onSuccess(String requestId, Integer code);

    void onFailed(String requestId, Integer code);

    void onError(String msg);
}
