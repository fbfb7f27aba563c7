package xyz.britetra.space.network.files;

import java.util.List;

/**
 * Receives one page of a folder listing or search, a refusal with its code, or a request error.
 */
public interface FileListCallback {
    void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count);

    void onFailed(Integer code, String msg, String requestId);

    void onError(String msg);
}
