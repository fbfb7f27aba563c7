package xyz.britetra.space.network.platform;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FeedbackService {

    /**
     * The requestId argument is sent in the Request-Id header on both calls.
     */
    @POST("platform/v1/api/proposal")
    @Headers({"Accept: application/json"})
    Observable<ResponseBody> submitProposal(@Header(value = "Request-Id") String requestId,
                             @Body FeedbackProposalReq req);

    /**
     * Each element of files becomes one part of the multipart body.
     */
    @Multipart
    @POST("platform/v1/api/file/upload")
    @Headers({"Accept: application/json"})
    Observable<FeedbackFileUploadRespBody> uploadFile(@Header(value = "Request-Id") String requestId,
                                                 @Part List<MultipartBody.Part> files);

    /**
     * One page of the questionnaires open to the user of the box at userDomain.
     */
    @GET("platform/v1/api/questionnaire/list")
    @Headers({"Accept: application/json"})
    Observable<QuestionnaireListResponseBody> getQuestionnaireList(@Query("page") int page,
                                                                   @Query("pageSize") int pageSize,
                                                                   @Query("userDomain") String userDomain);

    /**
     * Tells the platform that the login waiting under platformKey is granted with boxKey.
     */
    @POST("platform/v1/api/auth/bkey/bind")
    @Headers({"Accept: application/json"})
    Observable<JsonObject> bindPlatformKey(@Body JsonObject bind);
}
