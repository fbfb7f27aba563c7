/*
 * Loads a message list by reusing the single-message fetch and unpacking the list from its
 * response. The body, its results object and the message list are each checked for null. A missing
 * value at any of these levels is reported through onEmpty rather than as an error. Fetch errors
 * are passed on with their text unchanged.
 */
package xyz.britetra.space.network.messages;

import java.util.List;
import java.util.UUID;

import xyz.britetra.space.util.LogUtil;

public class MessageListLoader {
    private static final String TAG = MessageListLoader.class.getSimpleName();

    /**
     * Throws even if the constructor is reached by reflection, so the class stays a static-only
     * holder.
     */
    private MessageListLoader() {
        throw new AssertionError("not allow to be instantiation!");
    }

    /**
     * nextId is sent as the id query parameter. Callbacks arrive on the main thread because the
     * fetcher observes there.
     */
    public static void loadMessageList(UUID uuid, Integer nextId, MessageListCallback callback) {
        MessageDetailFetcher.fetchMessageDetail(uuid, nextId, new MessageDetailCallback() {
            @Override
            public void onResult(GetMessageResponseBody result) {
                LogUtil.info(TAG, "on result: " + result);
                if (result == null) {
                    if (callback != null) {
                        callback.onEmpty();
                    }
                    return;
                }

                GetMessageResponseResult messageResponseResult = result.getResults();
                if (messageResponseResult == null) {
                    if (callback != null) {
                        callback.onEmpty();
                    }
                } else {
                    List<MessageListItem> messageList = messageResponseResult.getMessageList();
                    if (callback != null) {
                        if (messageList == null) {
                            callback.onEmpty();
                        } else {
                            // A non-null but empty list still goes to onMessages, not onEmpty.
                            callback.onMessages(messageList);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                LogUtil.error(TAG, "on error: " + errorMessage);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }
}
