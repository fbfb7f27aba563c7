package xyz.britetra.space.network.backup;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.event.UserChangedEvent;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * Reads backups kept on the box in use: the members a backup holds (behind its password) and
 * their avatars, which are kept on the phone per backup folder and member; lists the backups and
 * restores chosen members.
 */
public class RestoreFileHelper {
    private static final String TAG = RestoreFileHelper.class.getSimpleName();

    private static class ListResponseBody extends BaseResponseBody {
        ListResults results;
    }

    private static class ListResults {
        List<RestoreDataBean> sourceList;
    }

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
        GatewayClient.enqueue(false, () -> {
            GatewayClient.download(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(), comm.getTransformation(),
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
        GatewayClient.enqueue(true, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "backup", "users", params, RestoreUsersResponseBody.class), body -> {
            if (body != null && body.codeInt != null && body.codeInt == 200) {
                listener.onUsersLoaded(body);
            } else {
                listener.onUsersLoadFailed(body == null || body.codeInt == null ? null
                        : body.codeInt == 1028 ? "1028" : body.message);
            }
        }, listener::onUsersLoadFailed);
    }

    /**
     * The backups on the box in use, on the main thread.
     */
    public static void getBackupList(Context context, Consumer<List<RestoreDataBean>> reply, Consumer<String> error) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            error.accept("no box in use");
            return;
        }
        GatewayClient.enqueue(true, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "backup", "list", new HashMap<>(), ListResponseBody.class), body -> {
            if (body != null && body.codeInt != null && body.codeInt == 200 && body.results != null && body.results.sourceList != null) {
                reply.accept(body.results.sourceList);
            } else {
                error.accept(body == null ? null : String.valueOf(body.codeInt));
            }
        }, error);
    }

    /**
     * Restores the members aoIds of the backup folderName onto the box in use with strategy
     * "replace", "skip" or "combine", on the main thread; a refusal reaches the callback as its
     * code ("413" when the box would hold too many members).
     */
    public static void restore(Context context, String folderName, String password, List<String> aoIds, String strategy, OperationCallback callback) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            callback.onResult(false, "no box in use");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("folderName", folderName);
        params.put("password", password);
        params.put("aoIds", aoIds);
        params.put("strategy", strategy);
        GatewayClient.enqueue(true, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "backup", "restore", params, BaseResponseBody.class), body -> {
            boolean ok = body != null && body.codeInt != null && body.codeInt == 200;
            callback.onResult(ok, body == null ? null : String.valueOf(body.codeInt));
        }, msg -> callback.onResult(false, msg));
    }
}
