package xyz.britetra.space.network.gateway;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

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

}
