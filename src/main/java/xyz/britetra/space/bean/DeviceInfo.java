package xyz.britetra.space.bean;

/**
 * The phone a member uses, kept as JSON in UserInfo's deviceInfo.
 */
public class DeviceInfo {
    private String phoneModel;

    public String getPhoneModel() {
        return phoneModel;
    }
}
