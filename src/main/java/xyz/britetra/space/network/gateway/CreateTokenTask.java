/*
 * Packs every argument of one GatewayClient.createToken call into final fields, so that the call
 * can be handed to an executor or thread as a Runnable and made later. The constructor sets the
 * fields once, and run passes them on unchanged and in the same order. The caller learns the
 * outcome only through the TokenCallback it supplied.
 */
package xyz.britetra.space.network.gateway;

import android.content.Context;

public final class CreateTokenTask implements Runnable {
    public final String deviceName;
    public final String deviceId;
    public final CreateTokenInfo tokenInfo;
    public final boolean forceRefresh;
    public final Context context;
    public final String boxDomain;
    public final String boxUuid;
    public final String accessKey;
    public final String tmpSecret;
    public final String requestId;
    public final TokenCallback callback;

    public CreateTokenTask(String deviceName, String deviceId, CreateTokenInfo tokenInfo, boolean forceRefresh, Context context, String boxDomain, String boxUuid, String accessKey, String tmpSecret, String requestId, TokenCallback callback) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.tokenInfo = tokenInfo;
        this.forceRefresh = forceRefresh;
        this.context = context;
        this.boxDomain = boxDomain;
        this.boxUuid = boxUuid;
        this.accessKey = accessKey;
        this.tmpSecret = tmpSecret;
        this.requestId = requestId;
        this.callback = callback;
    }

    /**
     * Runs on whichever thread executes the task; nothing here catches exceptions, so an unchecked
     * one from createToken reaches that thread.
     */
    @Override
    public final void run() {
        GatewayClient.createToken(this.deviceName, this.deviceId, this.tokenInfo, this.forceRefresh, this.context, this.boxDomain, this.boxUuid, this.accessKey, this.tmpSecret, this.requestId, this.callback);
    }
}
