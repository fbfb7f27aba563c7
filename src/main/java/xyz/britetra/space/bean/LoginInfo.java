package xyz.britetra.space.bean;

import xyz.britetra.space.interfaces.BritetraKeep;
import xyz.britetra.space.network.gateway.AlgorithmConfig;

/**
 * A login to a box as the box answers a bind: the box, the member (aoid), and the session's token,
 * secret key, refresh token, expiry (ISO date-time) and cipher settings.
 */
public class LoginInfo implements BritetraKeep {
    private String boxUUID;
    private String aoid;
    private String boxName;
    private String domain;
    private String accessToken;
    private String secretKey;
    private String expiresAt;
    private String refreshToken;
    private AlgorithmConfig algorithmConfig;

    public String getBoxUUID() {
        return boxUUID;
    }

    public String getAoid() {
        return aoid;
    }

    public String getBoxName() {
        return boxName;
    }

    public String getDomain() {
        return domain;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public AlgorithmConfig getAlgorithmConfig() {
        return algorithmConfig;
    }
}
