package xyz.britetra.space.event;

/**
 * Posted when gallery sync starts uploading (1) or stops (2).
 */
public class SyncStateEvent {
    public final int state;

    public SyncStateEvent(int state) {
        this.state = state;
    }
}
