package xyz.britetra.space.network.gateway;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * The body of a token request: the client, its auth key from binding, and the temporary secret the
 * new secret key is to be sealed with (itself sealed with the auth key).
 */
public class CreateTokenInfo implements BritetraKeep {
    private String clientUUID;
    private String authKey;
    private String tmpEncryptedSecret;

    public CreateTokenInfo(String clientUUID, String authKey) {
        this.clientUUID = clientUUID;
        this.authKey = authKey;
    }

    public void setTmpEncryptedSecret(String tmpEncryptedSecret) {
        this.tmpEncryptedSecret = tmpEncryptedSecret;
    }
}
