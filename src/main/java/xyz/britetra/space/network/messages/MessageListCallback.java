/*
 * Receives a message list as items, as an empty result, or as an error text.
 */
package xyz.britetra.space.network.messages;

import java.util.List;

public interface MessageListCallback {
    void onMessages(List<MessageListItem> results);

    void onEmpty();

    void onError(String errorMessage);
}
