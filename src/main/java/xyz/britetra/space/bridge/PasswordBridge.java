/*
 * Shared relay for password entry. Entered passwords flow to the commands object when it
 * implements PasswordCommands, and the outcome (an error code or completion) flows back to the
 * listener when it implements PasswordListener. Each call runs synchronously and is ignored when
 * no matching receiver is set.
 */
package xyz.britetra.space.bridge;

import xyz.britetra.space.abs.BridgeBase;

public class PasswordBridge extends BridgeBase {
    public interface PasswordCommands extends BridgeBase.BridgeCommands {
        void onPasswordInput(String password);
    }

    public interface PasswordListener extends BridgeBase.BridgeListener {
        void onPasswordFinished();
        void onPasswordError(int code);
    }

    private static final PasswordBridge INSTANCE = new PasswordBridge();

    private PasswordBridge() {
    }

    public static PasswordBridge getInstance() {
        return INSTANCE;
    }

    /**
     * The password string is handed over as is, null included.
     */
    public void notifyPasswordInput(String password) {
        if (commands != null && commands instanceof PasswordBridge.PasswordCommands) {
            ((PasswordBridge.PasswordCommands) commands).onPasswordInput(password);
        }
    }

    /**
     * The code reaches the listener untouched, and is lost if no PasswordListener is registered.
     */
    public void notifyPasswordError(int code) {
        if (listener != null && listener instanceof PasswordBridge.PasswordListener) {
            ((PasswordBridge.PasswordListener) listener).onPasswordError(code);
        }
    }

    /**
     * Reports completion only; any error has to be sent separately through notifyPasswordError.
     */
    public void notifyPasswordFinished() {
        if (listener != null && listener instanceof PasswordBridge.PasswordListener) {
            ((PasswordBridge.PasswordListener) listener).onPasswordFinished();
        }
    }
}
