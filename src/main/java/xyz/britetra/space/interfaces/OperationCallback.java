package xyz.britetra.space.interfaces;

import androidx.annotation.Nullable;

/**
 * Reports the outcome of one operation; msg carries a detail such as an uploaded URL or an error.
 */
public interface OperationCallback {
    void onResult(boolean success, @Nullable String msg);
}
