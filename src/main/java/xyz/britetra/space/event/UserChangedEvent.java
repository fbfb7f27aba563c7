package xyz.britetra.space.event;

/**
 * Posted when a member of the box in use changed.
 */
public class UserChangedEvent {
    public final String aoId;

    public UserChangedEvent(String aoId) {
        this.aoId = aoId;
    }
}
