package xyz.britetra.space.bean;

/**
 * The active box's session: which box, where its gateway is, the access token, and the secret key
 * with the cipher settings that gateway calls are sealed with.
 */
public class GatewayCommunicationBase {
    private String boxUuid;
    private String boxBind;
    private String boxDomain;
    private String accessToken;
    private String secretKey;
    private String transformation;
    private String ivParams;

    public GatewayCommunicationBase(String boxUuid, String boxBind, String boxDomain, String accessToken,
                                    String secretKey, String transformation, String ivParams) {
        this.boxUuid = boxUuid;
        this.boxBind = boxBind;
        this.boxDomain = boxDomain;
        this.accessToken = accessToken;
        this.secretKey = secretKey;
        this.transformation = transformation;
        this.ivParams = ivParams;
    }

    public String getBoxUuid() {
        return boxUuid;
    }

    public String getBoxBind() {
        return boxBind;
    }

    public String getBoxDomain() {
        return boxDomain;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getTransformation() {
        return transformation;
    }

    public String getIvParams() {
        return ivParams;
    }
}
