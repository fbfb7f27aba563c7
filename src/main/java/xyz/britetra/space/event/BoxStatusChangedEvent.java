package xyz.britetra.space.event;

/**
 * Posted when a stored box reports a new status (0 to 3, as in the box table).
 */
public class BoxStatusChangedEvent {
    private final String boxUuid;
    private final int status;

    public BoxStatusChangedEvent(String boxUuid, int status) {
        this.boxUuid = boxUuid;
        this.status = status;
    }

    public String getBoxUuid() {
        return boxUuid;
    }

    public int getStatus() {
        return status;
    }
}
