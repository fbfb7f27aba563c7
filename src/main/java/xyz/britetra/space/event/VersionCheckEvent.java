package xyz.britetra.space.event;

/**
 * Asks the main screen to check for an app update.
 */
public class VersionCheckEvent {
    private final boolean forceUpdate;

    public VersionCheckEvent(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
