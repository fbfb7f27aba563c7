package xyz.britetra.space.callback;

import java.util.List;
import java.util.UUID;

import xyz.britetra.space.bean.CustomizeFile;

/**
 * The file tab as the storage screen sees it: page changes, the back key, and the folder pages and
 * file results that come back from the storage service.
 */
public interface StorageFragmentListener {
    void onPageChanged(int pageIndex);

    /**
     * True when the tab consumed the back press.
     */
    boolean onBackPressed();

    /**
     * One page of folderId (null for the root); files is null when the request failed.
     */
    void onFilesReceived(UUID folderId, Integer page, List<CustomizeFile> files, Integer maxPage);

    void onFileChanged(boolean success, String msg);
}
