package xyz.britetra.space.network.platform;

/**
 * Total count and page count are reported through separate methods.
 */
public interface CountCallback {
    void onTotalCount(int count);

    void onPageCount(int count);

    void onError(String errorMessage);
}
