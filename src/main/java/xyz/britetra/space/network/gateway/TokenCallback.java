/*
 * Receives the result of a token create or refresh: onSuccess with the box, tokens and keys, or
 * onError with a message.
 */
package xyz.britetra.space.network.gateway;

public interface TokenCallback {
    void onSuccess(String boxUuid, String deviceId, String boxDomain, String accessToken, String refreshToken, String secretKey, String tmpSecret, Long expiresTime, String algorithmConfig, String statusCode);

    void onError(String message);

    void onComplete();
}
