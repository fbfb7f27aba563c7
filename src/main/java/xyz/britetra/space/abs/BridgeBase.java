package xyz.britetra.space.abs;

/**
 * Base of the process-wide bridges. The side that does the work registers its commands, and the
 * screen that waits for the outcome registers its listener; each side holds one at a time.
 */
public abstract class BridgeBase {
    public interface BridgeCommands {
    }

    public interface BridgeListener {
    }

    protected BridgeCommands commands;
    protected BridgeListener listener;

    public void registerCommands(BridgeCommands commands) {
        this.commands = commands;
    }

    public void unregisterCommands() {
        commands = null;
    }

    public void registerListener(BridgeListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        listener = null;
    }
}
