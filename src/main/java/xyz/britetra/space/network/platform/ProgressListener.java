/*
 * Receives progress updates as an int percent, or an error text.
 */
package xyz.britetra.space.network.platform;

public interface ProgressListener {
    void onProgress(int percent);

    void onError(String errorMessage);
}
