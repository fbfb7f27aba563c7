package xyz.britetra.space.event;

/**
 * Posted when the box in use became reachable over the LAN (true) or not (false).
 */
public class LanEvent {
    public final boolean isLan;

    public LanEvent(boolean isLan) {
        this.isLan = isLan;
    }
}
