/*
 * Shared relay for box binding. Password entry, bind outcome and unbinding go to the commands
 * object when it implements BoxBindCommands; bind status and bind start go to the listener when it
 * implements BoxBindListener. Calls are delivered synchronously, and any event without a matching
 * receiver is silently dropped.
 */
package xyz.britetra.space.bridge;

import xyz.britetra.space.abs.BridgeBase;

public class BoxBindBridge extends BridgeBase {
    public interface BoxBindCommands extends BridgeBase.BridgeCommands {
        void onPasswordSet(String password);
        void onBindResult(boolean isSuccess, int code, String password);
        void onBoxUnbound();
    }

    public interface BoxBindListener extends BridgeBase.BridgeListener {
        /**
         * Carries the result, box UUID, error count, remaining tries and a wait in seconds; all
         * but boxUuid are ints, so callers must keep this order.
         */
        void onBindStatus(int result, String boxUuid, int errorTimes, int leftTryTimes, int tryAfterSeconds);
        void onBindStarted();
    }

    private static final BoxBindBridge INSTANCE = new BoxBindBridge();

    private BoxBindBridge() {
    }

    public static BoxBindBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Dropped without notice if commands is unset or belongs to another bridge type.
     */
    public void notifyBoxUnbound() {
        if (commands != null && commands instanceof BoxBindCommands) {
            ((BoxBindCommands) commands).onBoxUnbound();
        }
    }

    public void notifyPassword(String password) {
        if (commands != null && commands instanceof BoxBindCommands) {
            ((BoxBindCommands) commands).onPasswordSet(password);
        }
    }

    /**
     * isSuccess, code and password are passed through unchanged; what code means is up to the
     * receiver.
     */
    public void notifyBindResult(boolean isSuccess, int code, String password) {
        if (commands != null && commands instanceof BoxBindCommands) {
            ((BoxBindCommands) commands).onBindResult(isSuccess, code, password);
        }
    }

    /**
     * The five values go to the listener in the same order they arrive; nothing here validates
     * counts or seconds.
     */
    public void notifyBindStatus(int result, String boxUuid, int errorTimes, int leftTryTimes, int tryAfterSeconds) {
        if (listener != null && listener instanceof BoxBindListener) {
            ((BoxBindListener) listener).onBindStatus(result, boxUuid, errorTimes, leftTryTimes, tryAfterSeconds);
        }
    }

    public void notifyBindStarted() {
        if (listener != null && listener instanceof BoxBindListener) {
            ((BoxBindListener) listener).onBindStarted();
        }
    }
}
