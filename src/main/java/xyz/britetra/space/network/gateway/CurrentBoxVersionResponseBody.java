package xyz.britetra.space.network.gateway;

import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * The version the box runs now.
 */
public class CurrentBoxVersionResponseBody extends BaseResponseBody {
    public Results results;

    public static class Results {
        public String version;
    }
}
