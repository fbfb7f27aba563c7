/*
 * Receives a finished download's file path or an error text.
 */
package xyz.britetra.space.network.platform;

public interface DownloadListener {
    void onSuccess(String filePath);

    void onError(String errorMessage);
}
