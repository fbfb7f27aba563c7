package xyz.britetra.space.bean;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * The phone a member signed in with, as the box keeps it (JSON).
 */
public class DeviceInfo implements BritetraKeep {
    private String phoneModel;

    public String getPhoneModel() {
        return phoneModel;
    }
}
