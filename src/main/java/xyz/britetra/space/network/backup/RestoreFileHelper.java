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
 * The avatars of the members held in a backup, fetched from the box in use into the cache.
 */
public class RestoreFileHelper {

    private RestoreFileHelper() {
    }

    /**
     * Where the avatar of member aoId of the backup in folderName is kept on the phone.
     */
    public static String getHeaderPath(Context context, String folderName, String aoId) {
        return new File(new File(new File(context.getCacheDir(), "restore"), String.valueOf(folderName)), aoId).getPath();
    }

    /**
     * Downloads the avatar fileName of the backup in folderName to getHeaderPath, then posts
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
        GatewayApi2.enqueue(true, () -> {
            GatewayApi2.download(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                    comm.getTransformation(), comm.getIvParams(), "backupHeader", params, target);
            return target;
        }, file -> EventBusUtil.post(new UserChangedEvent(aoId)),
                msg -> LogUtil.debug("RestoreFileHelper", "header download failed: " + msg));
    }
}
