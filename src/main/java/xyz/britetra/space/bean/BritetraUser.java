/*
 * Bundles box fields and member fields in one mutable object, with a plain getter and setter per
 * field and no derived values. Each setter overwrites its field alone, so the object holds
 * whatever callers last set, and nothing keeps related fields in step; for example, admin and
 * adminNickname change independently.
 */
package xyz.britetra.space.bean;

/**
 * One row of the space list or the member screen: a box (uuid, bind, domain, state) seen through
 * the member who uses it on this phone.
 */
public class BritetraUser {
    private String uuid;
    private String name;
    private String bind;
    private String userDomain;
    /**
     * A primitive int, so a row whose state was never set reads 0, which on the scale given at
     * getSpaceState means offline.
     */
    private int spaceState;
    private String nickName;
    private String avatarPath;
    private String userId;
    private String adminNickname;
    /**
     * admin and myself are primitives and read false until set.
     */
    private boolean admin;
    private boolean myself;
    /**
     * Boxed Longs, unlike the other numeric field, so an unset creation time or used size is null
     * rather than 0, and unboxing one without a null check throws.
     */
    private Long userCreateTimestamp;
    private Long usedSize;
    private String phoneModel;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    /**
     * 0 offline, 1 online and needing login, 2 online, 3 in use.
     */
    public int getSpaceState() {
        return spaceState;
    }

    public void setSpaceState(int spaceState) {
        this.spaceState = spaceState;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAdminNickname() {
        return adminNickname;
    }

    public void setAdminNickname(String adminNickname) {
        this.adminNickname = adminNickname;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isMyself() {
        return myself;
    }

    public void setMyself(boolean myself) {
        this.myself = myself;
    }

    public Long getUserCreateTimestamp() {
        return userCreateTimestamp;
    }

    public void setUserCreateTimestamp(Long userCreateTimestamp) {
        this.userCreateTimestamp = userCreateTimestamp;
    }

    /**
     * May return null; see the field.
     */
    public Long getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(Long usedSize) {
        this.usedSize = usedSize;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }
}
