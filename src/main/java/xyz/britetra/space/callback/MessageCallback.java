package xyz.britetra.space.callback;

import java.util.List;
import java.util.UUID;

import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.network.messages.MessageListItem;

/**
 * Receives what BritetraSpaceStorageService fetched or changed on the box, on the main thread. A
 * null list means the request failed.
 */
public interface MessageCallback {
    void onMessagesReceived(List<MessageListItem> messageListItems);

    void onFilesReceived(UUID folderId, Integer page, List<FileListItem> files, PageInfo pageInfo);

    /**
     * The outcome of a folder creation, delete, rename or download; msg is a detail to show, or
     * null.
     */
    void onFileChanged(boolean success, String msg);
}
