/*
 * Retrofit definition of the mailbox message GET request, which sends the client UUID and id as
 * query parameters and expects JSON.
 */
package xyz.britetra.space.network.messages;

import io.reactivex.Observable;

import java.util.UUID;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface MessageService {

    @GET("space/v1/api/mailbox/message/")
    @Headers("Accept: application/json")
    Observable<GetMessageResponseBody> fetchMessage(@Query("clientUUID") UUID uuid, @Query("id") Integer id);
}
