package xyz.britetra.space.network.userinfo;

/**
 * Receives the public key of the box an invite points at, a refused invite, or a request error.
 */
public interface BoxKeyListener {
    void onSuccess(String publicKey);

    void onFailed();

    void onError(String msg);
}
