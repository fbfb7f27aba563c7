package xyz.britetra.space.bean;

/**
 * One member of a box, as stored in the box table's "userinfo" column: a JSON map from the
 * member's client uuid to this.
 */
public class UserInfo {
    private String userId;
    private String nickName;
    private String signature;
    private String avatarPath;
    private boolean admin;
    private Long userCreateTimestamp;
    private Long usedSize;
    private String deviceInfo;

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSignature() {
        return signature;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Long getUserCreateTimestamp() {
        return userCreateTimestamp;
    }

    public Long getUsedSize() {
        return usedSize;
    }

    /**
     * A JSON DeviceInfo, or null.
     */
    public String getDeviceInfo() {
        return deviceInfo;
    }
}
