package xyz.britetra.space.event;

/**
 * The network heartbeat of the box in use.
 */
public class DeviceNetworkEvent {
    public final String uuid;
    public final String bind;
    public final String domain;

    public DeviceNetworkEvent(String uuid, String bind, String domain) {
        this.uuid = uuid;
        this.bind = bind;
        this.domain = domain;
    }
}
