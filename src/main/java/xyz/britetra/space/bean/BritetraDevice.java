package xyz.britetra.space.bean;

/**
 * A box found on the network, handed between the bind screens as JSON.
 */
public class BritetraDevice {
    private String uuid;
    private String name;
    private String hostName;
    private String serialNumber;
    private int status;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The same states as BritetraUser.getSpaceState.
     */
    public int getStatus() {
        return status;
    }
}
