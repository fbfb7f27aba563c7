/*
 * Reports an app download as a saved file path, a missing file, or an error.
 */
package xyz.britetra.space.network.platform;

public interface AppDownloadCallback {
    void onSuccess(String filePath);

    void onEmpty();

    void onError(String errorMessage);
}
