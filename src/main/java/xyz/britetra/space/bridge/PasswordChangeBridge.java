/*
 * Shared relay for changing a password. The old and new passwords go to the commands object when
 * it implements PasswordChangeCommands, and the result and completion go back to the listener when
 * it implements PasswordChangeListener. Calls run synchronously on the caller's thread and are
 * dropped when no matching receiver exists.
 */
package xyz.britetra.space.bridge;

import xyz.britetra.space.abs.BridgeBase;

public class PasswordChangeBridge extends BridgeBase {
    /**
     * BridgeCommands and BridgeListener are unqualified here because nested types of BridgeBase
     * are inherited by this subclass.
     */
    public interface PasswordChangeCommands extends BridgeCommands {
        void onPasswordChange(String oldPassword, String password);
    }

    public interface PasswordChangeListener extends BridgeListener {
        void onPasswordChangeResult(boolean isSuccess);

        void onPasswordChangeFinished();
    }

    private static final PasswordChangeBridge INSTANCE = new PasswordChangeBridge();

    private PasswordChangeBridge() {
    }

    public static PasswordChangeBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Both strings are forwarded in order old, then new; passing them the other way round would
     * still compile.
     */
    public void notifyPasswordChange(String oldPassword, String password) {
        if (commands != null && commands instanceof PasswordChangeCommands) {
            ((PasswordChangeCommands) commands).onPasswordChange(oldPassword, password);
        }
    }

    /**
     * Only a boolean is reported, so unlike the other bridges no error code reaches the listener.
     */
    public void notifyPasswordChangeResult(boolean isSuccess) {
        if (listener != null && listener instanceof PasswordChangeListener) {
            ((PasswordChangeListener) listener).onPasswordChangeResult(isSuccess);
        }
    }

    public void notifyPasswordChangeFinished() {
        if (listener != null && listener instanceof PasswordChangeListener) {
            ((PasswordChangeListener) listener).onPasswordChangeFinished();
        }
    }
}
