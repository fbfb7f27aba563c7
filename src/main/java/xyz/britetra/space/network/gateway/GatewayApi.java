package xyz.britetra.space.network.gateway;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Britetra Space.
 */
public interface GatewayApi {

    /**
     * @param requestId Request id.
     * @param appName App name.
     * @param appType App type.
     * @param version Version.
     * @return Version check result.
     */
    @GET("space/v1/api/gateway/version/box")
    @Headers({"Accept: application/json"})
    Observable<VersionCheckResponseBody> getBoxVersion(@Header("Request-Id") String requestId,
                                                  @Query("appName") String appName,
                                                  @Query("appType") String appType,
                                                  @Query("version") String version);


    /**
     * @param requestId Request id.
     * @param appName App name.
     * @param appType App type.
     * @param version Version.
     * @param channelCode Channel code.
     * @return Version check result.
     */
    @GET("space/v1/api/gateway/version/app")
    @Headers({"Accept: application/json"})
    Observable<VersionCheckResponseBody> getAppVersion(@Header("Request-Id") String requestId,
                                                  @Query("appName") String appName,
                                                  @Query("appType") String appType,
                                                  @Query("version") String version,
                                                  @Query("channelCode") String channelCode);

    /**
     * @param requestId Request id.
     * @return Current box version.
     */
    @GET("space/v1/api/gateway/version/box/current")
    @Headers({"Accept: application/json"})
    Observable<CurrentBoxVersionResponseBody> getCurrentBoxVersion(
            @Header("Request-Id") String requestId
    );

    /**
     * Get version compatibility.
     *
     * @param requestId Request id.
     * @param appName App name.
     * @param appType App type.
     * @param version Version.
     * @param channelCode Channel code.
     * @return Version compatible result.
     */
    @GET("space/v1/api/gateway/version/compatible")
    @Headers({"Accept: application/json"})
    Observable<VersionCompatibleResponseBody> getCompatibleVersion(
            @Header("Request-Id") String requestId,
            @Query("appName") String appName,
            @Query("appType") String appType,
            @Query("version") String version,
            @Query("channelCode") String channelCode
    );

    /**
     * @param requestId Request id.
     * @param tokenInfo Token info.
     * @return Create Token result.
     */
    @POST("space/v1/api/gateway/auth/token/create")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<CreateTokenResult> createToken(@Header("Request-Id") String requestId, @Body CreateTokenInfo tokenInfo);

    /**
     * @param requestId Request id.
     * @param tmpEncryptedSecret Tmp encrypted secret.
     * @param refreshTokenInfo Refresh token info.
     * @return Refresh Token result.
     */
    @POST("space/v1/api/auth/bkey/refresh")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<CreateTokenResult> refreshToken(@Header("Request-Id") String requestId,
                                          @Query("tmpEncryptedSecret") String tmpEncryptedSecret,
                                          @Body RefreshTokenInfo refreshTokenInfo);

    /**
     * @return Space status.
     */
    @GET("space/status")
    @Headers({"Accept: application/json"})
    Observable<SpaceStatusResult> getSpaceStatus();

    /**
     * @param requestId Request id.
     * @param call Access token and the sealed call (service, api, params).
     * @return The reply, its body sealed with the session's secret key.
     */
    @POST("space/v1/api/gateway/call")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> call(@Header("Request-Id") String requestId, @Body JsonObject call);

    /**
     * @param requestId Request id.
     * @param call The sealed call as a JSON part named "call".
     * @param file The file's bytes.
     * @return The reply, as for call.
     */
    @Multipart
    @POST("space/v1/api/gateway/upload")
    Observable<JsonObject> upload(@Header("Request-Id") String requestId, @Part MultipartBody.Part call,
                                  @Part MultipartBody.Part file);

    /**
     * @param requestId Request id.
     * @param call Access token and the sealed call naming the file.
     * @return The file's bytes.
     */
    @Streaming
    @POST("space/v1/api/gateway/download")
    @Headers({"Content-Type: application/json"})
    Call<ResponseBody> download(@Header("Request-Id") String requestId, @Body JsonObject call);

    /**
     * @param inviteCode Invite code from the invite link.
     * @return The public key of the box the invite belongs to.
     */
    @GET("space/v1/api/member/invite/key")
    @Headers({"Accept: application/json"})
    Observable<JsonObject> getInviteKey(@Query("inviteCode") String inviteCode);

    /**
     * @param join Client, invite code, the client key sealed with the box's public key, name and phone.
     * @return The box uuid and the client's auth key.
     */
    @POST("space/v1/api/member/join")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> joinByInvite(@Body JsonObject join);

    /**
     * @param boxKey Box uuid and the box key a login was granted with.
     * @return Whether the box accepted the key.
     */
    @POST("space/v1/api/auth/bkey/verify")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> verifyBoxKey(@Body JsonObject boxKey);

    /**
     * @param connect The password (or none) sealed with the key from Bluetooth pairing.
     * @return The agent's code; 200 means the box is bound.
     */
    @POST("agent/v1/api/bind/connect")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> connect(@Body JsonObject connect);

    /**
     * @param change Box uuid and the old and new password, sealed with the ticket.
     * @return The agent's code.
     */
    @POST("agent/v1/api/password/change")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> changePassword(@Body JsonObject change);

    /**
     * @return The box on the local network: its uuid, name, public key, domain and whether it is bound.
     */
    @GET("agent/v1/api/bind/info")
    @Headers({"Accept: application/json"})
    Observable<JsonObject> getPairInfo();

    /**
     * @param pair Client uuid, the client key sealed with the box's public key, and the phone model.
     * @return The box and the client's auth key, with the key that seals the agent requests after it.
     */
    @POST("agent/v1/api/bind/pair")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> pair(@Body JsonObject pair);

}
