package xyz.britetra.space.event;

/**
 * Posted when a box became active (true) or when the space list gives up waiting for one (false).
 */
public class BoxStatusEvent {
    public final boolean active;

    public BoxStatusEvent(boolean active) {
        this.active = active;
    }
}
