package xyz.britetra.space.util;

import xyz.britetra.space.network.gateway.VersionCheckResponseBody;

/**
 * The box update offered by the last box version check, or null when there is none.
 */
public class BoxVersionHolder {
    public static VersionCheckResponseBody.Results versionResults;

    private BoxVersionHolder() {
    }
}
