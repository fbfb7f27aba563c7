package xyz.britetra.space.event;

/**
 * Posted when the box in use was bound or switched (true), or when a screen asks for the bound box
 * to be read again (false).
 */
public class BoxBindEvent {
    public final boolean bound;

    public BoxBindEvent(boolean bound) {
        this.bound = bound;
    }
}
