package xyz.britetra.space.network.gateway;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * The body of a token refresh: the refresh token received with the last token.
 */
public class RefreshTokenInfo implements BritetraKeep {
    private String refreshToken;

    public RefreshTokenInfo(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
