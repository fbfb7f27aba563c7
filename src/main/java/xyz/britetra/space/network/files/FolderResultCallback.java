package xyz.britetra.space.network.files;

/**
 * Receives the answer about the sync folder: result is false when the box refused the request.
 */
public interface FolderResultCallback {
    void onFolderResult(boolean result, SyncFolderResponseBody body);

    void onRequestError(String errorMsg);
}
