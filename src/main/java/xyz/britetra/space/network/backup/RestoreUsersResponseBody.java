package xyz.britetra.space.network.backup;

import java.util.List;

import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * The box's answer listing the members held in a backup.
 */
public class RestoreUsersResponseBody extends BaseResponseBody {
    public Results results;

    public static class Results {
        public List<RestoreUserBean> userList;
    }
}
