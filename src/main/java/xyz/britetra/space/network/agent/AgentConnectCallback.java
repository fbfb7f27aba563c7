package xyz.britetra.space.network.agent;

/**
 * Receives the box agent's answer to a connect request. When the agent asks to be asked again, the
 * connect hooks get the arguments of the request to repeat.
 */
public interface AgentConnectCallback {
    void onResult(String result, Integer code, Integer status);

    void onError(String msg, Integer code);

    void onConnectByBle(String msg, String baseUrl, String bleKey, String bleIv);

    void onConnectWithPassword(String msg, String baseUrl, String password, String bleKey, String bleIv);
}
