/*
 * Relays a reconnect request to the commands object when it implements ReconnectCommands; no
 * listener side is defined.
 */
package xyz.britetra.space.bridge;

import xyz.britetra.space.abs.BridgeBase;

public class ReconnectBridge extends BridgeBase {
    public interface ReconnectCommands extends BridgeBase.BridgeCommands {
        void onReconnect();
    }

    private static final ReconnectBridge INSTANCE = new ReconnectBridge();

    private ReconnectBridge() {
    }

    public static ReconnectBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing happens when commands is unset or is another bridge's type.
     */
    public void notifyReconnect() {
        if (commands != null && commands instanceof ReconnectCommands) {
            ((ReconnectCommands) commands).onReconnect();
        }
    }
}
