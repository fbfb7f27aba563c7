package xyz.britetra.space;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.network.messages.MessageListCallback;
import xyz.britetra.space.network.messages.MessageListItem;

/**
 * Hands a mailbox load to the storage service's callback: the messages, an empty list when the
 * reply held none, or null when the load failed.
 */
class StorageMessageListCallback implements MessageListCallback {
    private final BritetraSpaceStorageService service;

    StorageMessageListCallback(BritetraSpaceStorageService service) {
        this.service = service;
    }

    private void deliver(List<MessageListItem> list) {
        if (service.callback != null) {
            service.callback.onMessagesReceived(list);
        }
    }

    @Override
    public void onMessages(List<MessageListItem> results) {
        deliver(results);
    }

    @Override
    public void onEmpty() {
        deliver(new ArrayList<>());
    }

    @Override
    public void onError(String errorMessage) {
        deliver(null);
    }
}
