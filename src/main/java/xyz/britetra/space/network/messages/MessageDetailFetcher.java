/*
 * Fetches one mailbox message over HTTP and hands the outcome to a callback. Each call gets a
 * Retrofit instance from getRetrofit, which reuses the cached one unless the URL from
 * UrlConfig.getLanUrl has changed. It then creates a MessageService proxy from that instance. The
 * request is subscribed on the IO scheduler, while results and errors are delivered on the Android
 * main thread. Errors reach the callback as a message string, never as a Throwable.
 */
package xyz.britetra.space.network.messages;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.UrlConfig;

public class MessageDetailFetcher {
    private static final String TAG = MessageDetailFetcher.class.getSimpleName();

    /**
     * Shared by every fetch and built again only when the mailbox address changes. Each call only
     * creates a service proxy from it.
     */
    private static Retrofit retrofit;
    /**
     * Base URL the cached instance was built with; each call compares against it to notice a
     * change.
     */
    private static String retrofitUrl;

    private static synchronized Retrofit getRetrofit() {
        String baseUrl = UrlConfig.getLanUrl();
        // Builds when nothing is cached yet or the configured URL differs from the last one, so a
        // switch from one host to another gets a fresh instance. It is synchronized so two threads
        // cannot build and assign at the same time.
        if (retrofit == null || !baseUrl.equals(retrofitUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitUrl = baseUrl;
        }
        return retrofit;
    }

    /**
     * A null callback is allowed; the result is then only logged. The Disposable is not kept, so a
     * caller cannot cancel a request already started.
     */
    public static void fetchMessageDetail(UUID uuid, Integer id, MessageDetailCallback callback) {
        MessageService messageService = getRetrofit().create(MessageService.class);
        Observable<GetMessageResponseBody> observable = messageService.fetchMessage(uuid, id);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GetMessageResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        LogUtil.debug(TAG, "on subscribe");
                    }

                    @Override
                    public void onNext(GetMessageResponseBody result) {
                        // Passes a null body through to the callback unchanged; MessageListLoader
                        // treats it as empty.
                        LogUtil.info(TAG, "on next: " + (result == null ? "null" : result.toString()));
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Maps a null throwable to "null" and a throwable without a message to an
                        // empty string, so onError never receives null.
                        String msg = (e == null) ? "null" : (e.getMessage() == null) ? "" : e.getMessage();
                        LogUtil.error(TAG, "on error: " + msg);
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.debug(TAG, "on complete");
                    }
                });
    }
}
