package xyz.britetra.space.bean;

/**
 * What a request to the active box needs: its keys, domain and token settings.
 */
public class GatewayCommunicationBase {
    private final String boxUuid;
    private final String boxBind;
    private final String boxDomain;
    private final String accessToken;
    private final String secretKey;
    private final String transformation;
    private final String ivParams;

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
