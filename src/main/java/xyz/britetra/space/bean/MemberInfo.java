/*
 * Groups four strings about a box (its UUID, public key, auth key and subdomain) that are set once
 * in the constructor and only read afterwards, since no setters exist.
 */
package xyz.britetra.space.bean;

public class MemberInfo {
    private String boxUuid;
    private String boxPublicKey;
    private String authKey;
    private String subDomain;

    /**
     * All four parameters are Strings, so swapping two arguments still compiles; keep the order
     * boxUuid, boxPublicKey, authKey, subDomain. Nulls are stored as given.
     */
    public MemberInfo(String boxUuid, String boxPublicKey, String authKey, String subDomain) {
        this.boxUuid = boxUuid;
        this.boxPublicKey = boxPublicKey;
        this.authKey = authKey;
        this.subDomain = subDomain;
    }

    public String getBoxUuid() {
        return boxUuid;
    }

    public String getBoxPublicKey() {
        return boxPublicKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getSubDomain() {
        return subDomain;
    }

    @Override
    public String toString() {
        return "MemberInfo{" +
                "boxUuid='" + boxUuid + '\'' +
                ", boxPublicKey='" + boxPublicKey + '\'' +
                ", authKey='" + authKey + '\'' +
                ", subDomain='" + subDomain + '\'' +
                '}';
    }
}
