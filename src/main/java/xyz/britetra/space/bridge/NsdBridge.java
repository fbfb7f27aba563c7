/*
 * Shared relay for network service discovery. Each found service goes to the commands object when
 * it implements NsdCommands, and the overall discovery outcome goes to the listener when it
 * implements NsdListener. Delivery is synchronous, and a missing or mismatched receiver makes the
 * call a no-op.
 */
package xyz.britetra.space.bridge;

import android.net.nsd.NsdServiceInfo;

import xyz.britetra.space.abs.BridgeBase;

public class NsdBridge extends BridgeBase {
    public interface NsdCommands extends BridgeBase.BridgeCommands {
        void onServiceFound(NsdServiceInfo serviceInfo, int paired);
    }

    public interface NsdListener extends BridgeBase.BridgeListener {
        void onNsdResult(boolean isSuccess, boolean isFinish);
    }

    private static final NsdBridge INSTANCE = new NsdBridge();

    private NsdBridge() {
    }

    public static NsdBridge getInstance() {
        return INSTANCE;
    }

    /**
     * The paired flag is forwarded as the raw int it arrives as.
     */
    public void notifyServiceFound(NsdServiceInfo serviceInfo, int paired) {
        if (commands != null && commands instanceof NsdCommands) {
            ((NsdCommands) commands).onServiceFound(serviceInfo, paired);
        }
    }

    /**
     * Returns true only when an NsdListener received the outcome, so the caller can tell a dropped
     * result from a delivered one.
     */
    public boolean notifyNsdResult(boolean isSuccess, boolean isFinish) {
        boolean isHandle = false;

        if (listener != null && listener instanceof NsdListener) {
            isHandle = true;
            ((NsdListener) listener).onNsdResult(isSuccess, isFinish);
        }

        return isHandle;
    }
}
