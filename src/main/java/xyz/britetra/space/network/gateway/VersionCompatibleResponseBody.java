package xyz.britetra.space.network.gateway;

import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * The gateway's answer on whether app and box versions work together.
 */
public class VersionCompatibleResponseBody extends BaseResponseBody {
}
