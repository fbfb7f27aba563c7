package xyz.britetra.space.network.gateway;

import xyz.britetra.space.interfaces.BritetraKeep;
import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * A new access token with its refresh token, the secret key sealed with the temporary secret, the
 * cipher settings, and its expiry in epoch seconds.
 */
public class CreateTokenResult extends BaseResponseBody implements BritetraKeep {
    public String accessToken;
    public String refreshToken;
    public String encryptedSecret;
    public Long expiresAtEpochSeconds;
    public AlgorithmConfig algorithmConfig;
}
