package xyz.britetra.space.network.backup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayApi2;

/**
 * The box's backup service: the backups it holds, the members in one, and restoring chosen members.
 * Requests run on the shared pool and answer on the main thread.
 */
public class BackupApi {

    private BackupApi() {
    }

    private static class ListResponseBody extends BaseResponseBody {
        ListResults results;
    }

    private static class ListResults {
        List<RestoreDataBean> sourceList;
    }

    private static boolean isOk(BaseResponseBody body) {
        return body != null && body.codeInt != null && body.codeInt == 200;
    }

    private static <T extends BaseResponseBody> void backupCall(GatewayCommunicationBase comm, String api, Map<String, Object> params, Class<T> type, Consumer<T> reply, Consumer<String> error) {
        GatewayApi2.enqueue(true, () -> GatewayApi2.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "backup", api, params, type), reply, error);
    }

    public static void getBackupList(GatewayCommunicationBase comm, Consumer<List<RestoreDataBean>> reply, Consumer<String> error) {
        backupCall(comm, "list", new HashMap<>(), ListResponseBody.class, body -> {
            if (isOk(body) && body.results != null && body.results.sourceList != null) {
                reply.accept(body.results.sourceList);
            } else {
                error.accept(body == null ? null : String.valueOf(body.codeInt));
            }
        }, error);
    }

    /**
     * The members of the backup in folderName; password is null for this box's own backup. A
     * refusal reaches the listener as its code, "1028" for a wrong password.
     */
    public static void getRestoreUsers(GatewayCommunicationBase comm, String folderName, String password, RestoreUsersListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("folderName", folderName);
        params.put("password", password);
        backupCall(comm, "users", params, RestoreUsersResponseBody.class, body -> {
            if (isOk(body)) {
                listener.onUsersLoaded(body);
            } else {
                listener.onUsersLoadFailed(body == null ? null : String.valueOf(body.codeInt));
            }
        }, listener::onUsersLoadFailed);
    }

    /**
     * Restores the members aoIds of the backup in folderName with strategy "replace", "skip" or
     * "combine"; a refusal reaches the callback as its code.
     */
    public static void restore(GatewayCommunicationBase comm, String folderName, String password, List<String> aoIds, String strategy, OperationCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("folderName", folderName);
        params.put("password", password);
        params.put("aoIds", aoIds);
        params.put("strategy", strategy);
        backupCall(comm, "restore", params, BaseResponseBody.class,
                body -> callback.onResult(isOk(body), body == null ? null : String.valueOf(body.codeInt)),
                msg -> callback.onResult(false, msg));
    }
}
