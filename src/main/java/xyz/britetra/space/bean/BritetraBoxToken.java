/*
 * Carries a box's token fields through setters and getters that copy nothing and check nothing, so
 * a field never set reads null, or 0 for the expiry.
 */
package xyz.britetra.space.bean;

/**
 * The access token of a box, kept as JSON in the box table's "token" column. tokenExpire is the
 * expiry in epoch milliseconds.
 */
public class BritetraBoxToken {
    private String accessToken;
    private String secretKey;
    /**
     * A primitive long, so a token whose expiry was never set reads 0, the start of the epoch, and
     * looks long expired to any caller comparing it with the current time.
     */
    private long tokenExpire;
    private String refreshToken;
    private String transformation;
    private String initializationVector;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    /**
     * Stores the value as given; nothing here compares it with the clock or refreshes the token.
     */
    public void setTokenExpire(long tokenExpire) {
        this.tokenExpire = tokenExpire;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTransformation() {
        return transformation;
    }

    public void setTransformation(String transformation) {
        this.transformation = transformation;
    }

    public String getInitializationVector() {
        return initializationVector;
    }

    public void setInitializationVector(String initializationVector) {
        this.initializationVector = initializationVector;
    }
}
