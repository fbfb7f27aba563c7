package xyz.britetra.space.network.files;

/**
 * Receives the file or folder an operation produced (null when it produces none), a refusal with
 * its code, or a request error.
 */
public interface FileItemCallback {
    void onSuccess(Integer code, String msg, String requestId, FileListItem data);

    void onFailed(Integer code, String msg, String requestId);

    void onError(String msg);
}
