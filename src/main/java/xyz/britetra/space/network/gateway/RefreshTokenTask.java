/*
 * Wraps one GatewayClient.refreshToken call as a Runnable, so that it can be queued and run later.
 * All arguments are fixed in final fields at construction, and run forwards them unchanged. The
 * result comes back only through the given TokenCallback.
 */
package xyz.britetra.space.network.gateway;

import android.content.Context;

public final class RefreshTokenTask implements Runnable {
    public final String deviceName;
    public final String deviceId;
    public final String tmpSecret;
    public final RefreshTokenInfo refreshTokenInfo;
    public final boolean forceRefresh;
    public final Context context;
    public final String boxDomain;
    public final String accessKey;
    public final String boxUuid;
    public final String requestId;
    public final TokenCallback callback;

    /**
     * Unlike CreateTokenTask, tmpSecret comes third and accessKey comes before boxUuid; these are
     * all Strings, so the compiler will not catch two arguments passed in the wrong order.
     */
    public RefreshTokenTask(String deviceName, String deviceId, String tmpSecret, RefreshTokenInfo refreshTokenInfo, boolean forceRefresh, Context context, String boxDomain, String accessKey, String boxUuid, String requestId, TokenCallback callback) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.tmpSecret = tmpSecret;
        this.refreshTokenInfo = refreshTokenInfo;
        this.forceRefresh = forceRefresh;
        this.context = context;
        this.boxDomain = boxDomain;
        this.accessKey = accessKey;
        this.boxUuid = boxUuid;
        this.requestId = requestId;
        this.callback = callback;
    }

    /**
     * Does not catch exceptions, so an unchecked exception from refreshToken propagates to the
     * executing thread.
     */
    @Override
    public final void run() {
        GatewayClient.refreshToken(this.deviceName, this.deviceId, this.tmpSecret, this.refreshTokenInfo, this.forceRefresh, this.context, this.boxDomain, this.accessKey, this.boxUuid, this.requestId, this.callback);
    }
}
