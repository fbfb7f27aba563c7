/*
 * Shared relay for Wi-Fi setup. Start, per-network configuration and cancel go to the commands
 * object when it implements WifiConfigCommands; scan results, the configuration result and
 * completion go back to the listener when it implements WifiConfigListener. Each notify call
 * invokes its receiver directly on the caller's thread, and events without a matching receiver are
 * dropped without error.
 */
package xyz.britetra.space.bridge;

import java.util.List;

import xyz.britetra.space.abs.BridgeBase;

public class WifiConfigBridge extends BridgeBase {
    public interface WifiConfigCommands extends BridgeBase.BridgeCommands {
        void onConfigStart();
        /**
         * The ssid, address and password are all Strings, so argument order has to match this
         * signature exactly.
         */
        void onConfigWifi(String ssid, String address, String password);
        void onConfigCancel();
    }

    public interface WifiConfigListener extends BridgeBase.BridgeListener {
        /**
         * The list of IP addresses is passed as the same object, so the receiver sees later
         * changes the caller makes to it.
         */
        void onWifiScanResult(String ssid, List<String> ipAddresses, boolean isSuccess);
        /**
         * code is a boxed Integer and may arrive as null, so receivers must check it before
         * unboxing.
         */
        void onConfigResult(boolean isSuccess, Integer code);
        void onConfigFinished();
    }

    private static final WifiConfigBridge INSTANCE = new WifiConfigBridge();

    private WifiConfigBridge() {
    }

    public static WifiConfigBridge getInstance() {
        return INSTANCE;
    }

    public void notifyConfigWifi(String ssid, String address, String password) {
        if (commands != null && commands instanceof WifiConfigCommands) {
            ((WifiConfigCommands) commands).onConfigWifi(ssid, address, password);
        }
    }

    public void notifyConfigStart() {
        if (commands != null && commands instanceof WifiConfigCommands) {
            ((WifiConfigCommands) commands).onConfigStart();
        }
    }

    public void notifyConfigCancel() {
        if (commands != null && commands instanceof WifiConfigCommands) {
            ((WifiConfigCommands) commands).onConfigCancel();
        }
    }

    /**
     * The ssid, address list and success flag are forwarded unchanged.
     */
    public void notifyWifiScanResult(String ssid, List<String> ipAddresses, boolean isSuccess) {
        if (listener != null && listener instanceof WifiConfigListener) {
            ((WifiConfigListener) listener).onWifiScanResult(ssid, ipAddresses, isSuccess);
        }
    }

    /**
     * code is forwarded as the same Integer reference, null included.
     */
    public void notifyConfigResult(boolean isSuccess, Integer code) {
        if (listener != null && listener instanceof WifiConfigListener) {
            ((WifiConfigListener) listener).onConfigResult(isSuccess, code);
        }
    }

    /**
     * Reports completion only; success or failure is reported through notifyConfigResult.
     */
    public void notifyConfigFinished() {
        if (listener != null && listener instanceof WifiConfigListener) {
            ((WifiConfigListener) listener).onConfigFinished();
        }
    }
}
