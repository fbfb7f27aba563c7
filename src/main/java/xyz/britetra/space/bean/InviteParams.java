package xyz.britetra.space.bean;

/**
 * What an invite link carries: the box's sub-domain, the invite code, the fingerprint of the box's
 * public key, and the member (aoId) the invite is for.
 */
public class InviteParams {
    private final String subDomain;
    private final String inviteCode;
    private final String keyFingerPrint;
    private final String aoId;

    public InviteParams(String subDomain, String inviteCode, String keyFingerPrint, String aoId) {
        this.subDomain = subDomain;
        this.inviteCode = inviteCode;
        this.keyFingerPrint = keyFingerPrint;
        this.aoId = aoId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getKeyFingerPrint() {
        return keyFingerPrint;
    }

    public String getAoId() {
        return aoId;
    }
}
