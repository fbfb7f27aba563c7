package xyz.britetra.space.network.backup;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.event.UserChangedEvent;
import xyz.britetra.space.network.gateway.GatewayApi2;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * Reads backups kept on the box in use: the members a backup holds (behind its password) and
 * their avatars, which are kept on the phone per backup folder and member.
 */
public class RestoreFileHelper {
    private static final String TAG = RestoreFileHelper.class.getSimpleName();

    private RestoreFileHelper() {
    }

    public static String getHeaderPath(Context context, String folderName, String aoId) {
        return new File(new File(new File(context.getFilesDir(), "restore"), String.valueOf(folderName)), aoId).getPath();
    }

    /**
     * Downloads the avatar fileName of member aoId from the backup folderName, then posts
     * UserChangedEvent(aoId).
     */
    public static void downloadHeader(Context context, String folderName, String aoId, String fileName) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("folderName", folderName);
        params.put("fileName", fileName);
        File target = new File(getHeaderPath(context, folderName, aoId));
        GatewayApi2.enqueue(false, () -> {
            GatewayApi2.download(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(), comm.getTransformation(),
                    comm.getIvParams(), "backupHeader", params, target);
            return target;
        }, file -> EventBusUtil.post(new UserChangedEvent(aoId)), msg -> LogUtil.error(TAG, "avatar error: " + msg));
    }

    /**
     * The members held in the backup folderName on the box in use, on the main thread; a wrong
     * password fails with "1028".
     */
    public static void getRestoreUsers(Context context, String folderName, String password, RestoreUsersListener listener) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            listener.onUsersLoadFailed("no box in use");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("folderName", folderName);
        params.put("password", password);
        GatewayApi2.enqueue(true, () -> GatewayApi2.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "backup", "users", params, RestoreUsersResponseBody.class), body -> {
            if (body != null && body.codeInt != null && body.codeInt == 200) {
                listener.onUsersLoaded(body);
            } else {
                listener.onUsersLoadFailed(body == null || body.codeInt == null ? null
                        : body.codeInt == 1028 ? "1028" : body.message);
            }
        }, listener::onUsersLoadFailed);
    }
}
