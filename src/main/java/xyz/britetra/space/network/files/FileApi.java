package xyz.britetra.space.network.files;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.gateway.GatewayApi2;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;

/**
 * The box's file service, reached through sealed gateway calls: list and search by page, create
 * folders, delete, rename, move or copy, upload, download and thumbnails. Each request runs on the
 * shared pool; with mainThread its callback runs on the main thread, otherwise on the pool thread.
 */
public class FileApi {
    private FileApi() {
    }

    private static class ListResponseBody extends BaseResponseBody {
        ListResults results;
    }

    private static class ListResults {
        List<FileListItem> fileList;
        PageInfo pageInfo;
        Integer count;
    }

    private static class ItemResponseBody extends BaseResponseBody {
        FileListItem results;
    }

    private static boolean isOk(BaseResponseBody body) {
        return body != null && body.codeInt != null && body.codeInt == 200;
    }

    private static void listCall(GatewayCommunicationBase comm, String api, Map<String, Object> params, boolean mainThread, FileListCallback callback) {
        GatewayApi2.enqueue(mainThread, () -> GatewayApi2.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "file", api, params, ListResponseBody.class), body -> {
            if (callback == null) {
                return;
            }
            if (isOk(body)) {
                ListResults results = body.results;
                callback.onSuccess(body.codeInt, body.message, body.requestId, results == null ? null : results.fileList,
                        results == null ? null : results.pageInfo, results == null ? null : results.count);
            } else {
                callback.onFailed(body == null ? null : body.codeInt, body == null ? null : body.message, body == null ? null : body.requestId);
            }
        }, msg -> {
            if (callback != null) {
                callback.onError(msg);
            }
        });
    }

    private static void itemCall(GatewayCommunicationBase comm, String api, Map<String, Object> params, boolean mainThread, FileItemCallback callback) {
        GatewayApi2.enqueue(mainThread, () -> GatewayApi2.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "file", api, params, ItemResponseBody.class),
                body -> onItemReply(body, callback), msg -> {
                    if (callback != null) {
                        callback.onError(msg);
                    }
                });
    }

    private static void onItemReply(ItemResponseBody body, FileItemCallback callback) {
        if (callback == null) {
            return;
        }
        if (isOk(body)) {
            callback.onSuccess(body.codeInt, body.message, body.requestId, body.results);
        } else {
            callback.onFailed(body == null ? null : body.codeInt, body == null ? null : body.message, body == null ? null : body.requestId);
        }
    }

    private static String uuidText(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    /**
     * One page of the folder with uuid folder (null for the root), optionally ordered and limited to
     * a category such as "picture".
     */
    public static void getFileList(Context context, String boxUuid, String boxBind, UUID folder, Integer page, Integer pageSize, String order, String category, String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, boolean mainThread, FileListCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuidText(folder));
        params.put("page", page);
        params.put("pageSize", pageSize);
        params.put("orderBy", order);
        params.put("category", category);
        listCall(new GatewayCommunicationBase(boxUuid, boxBind, boxDomain, accessToken, secretKey, transformation, ivParams),
                "list", params, mainThread, callback);
    }

    /**
     * One page of the files and folders anywhere on the box whose name holds keyword.
     */
    public static void searchFiles(GatewayCommunicationBase comm, String keyword, Integer page, Integer pageSize, boolean mainThread, FileListCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", keyword);
        params.put("page", page);
        params.put("pageSize", pageSize);
        listCall(comm, "search", params, mainThread, callback);
    }

    /**
     * Creates folder name inside parent (null for the root); code 1013 means the name is taken.
     */
    public static void createFolder(Context context, String boxUuid, UUID parent, String name, String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("parentUuid", uuidText(parent));
        params.put("name", name);
        itemCall(new GatewayCommunicationBase(boxUuid, null, boxDomain, accessToken, secretKey, transformation, ivParams),
                "mkdir", params, mainThread, callback);
    }

    /**
     * Deletes the files and folders (with all they hold) given by uuid.
     */
    public static void deleteFiles(GatewayCommunicationBase comm, List<String> uuids, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuids", uuids);
        itemCall(comm, "delete", params, mainThread, callback);
    }

    /**
     * Renames one file or folder; code 1013 means the name is taken in its folder.
     */
    public static void renameFile(GatewayCommunicationBase comm, String uuid, String newName, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("name", newName);
        itemCall(comm, "rename", params, mainThread, callback);
    }

    /**
     * Moves, or with copy copies, the files and folders given by uuid into target (null for the
     * root).
     */
    public static void moveFiles(GatewayCommunicationBase comm, List<String> uuids, UUID target, boolean copy, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuids", uuids);
        params.put("destParentUuid", uuidText(target));
        params.put("copy", copy);
        itemCall(comm, "move", params, mainThread, callback);
    }

    /**
     * Uploads a phone file into the folder with uuid folder, or, when folderPath is given, into the
     * folder at that box path (created when missing).
     */
    public static void uploadFile(GatewayCommunicationBase comm, File file, UUID folder, String folderPath, String md5, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("parentUuid", uuidText(folder));
        params.put("path", folderPath);
        params.put("name", file.getName());
        params.put("size", file.length());
        params.put("md5", md5);
        GatewayApi2.enqueue(mainThread, () -> GatewayApi2.upload(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), params, file, ItemResponseBody.class),
                body -> onItemReply(body, callback), msg -> {
                    if (callback != null) {
                        callback.onError(msg);
                    }
                });
    }

    /**
     * Downloads the file with uuid into target. onSuccess gets the path as its message and no item.
     */
    public static void downloadFile(GatewayCommunicationBase comm, String uuid, File target, boolean mainThread, FileItemCallback callback) {
        download(comm, "download", uuid, target, mainThread, callback);
    }

    /**
     * Downloads the thumbnail of the picture or video with uuid to getThumbImagePath.
     */
    public static void downloadThumbnail(Context context, GatewayCommunicationBase comm, String uuid, boolean mainThread, FileItemCallback callback) {
        download(comm, "thumbnail", uuid, new File(getThumbImagePath(context, uuid)), mainThread, callback);
    }

    private static void download(GatewayCommunicationBase comm, String api, String uuid, File target, boolean mainThread, FileItemCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        GatewayApi2.enqueue(mainThread, () -> {
            GatewayApi2.download(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                    comm.getTransformation(), comm.getIvParams(), api, params, target);
            return target;
        }, file -> {
            if (callback != null) {
                callback.onSuccess(200, file.getPath(), null, null);
            }
        }, msg -> {
            if (callback != null) {
                callback.onError(msg);
            }
        });
    }

    /**
     * One page (0 for all) of the folder at the box path folderPath of the box in use.
     */
    public static void getFileList(Context context, String page, String folderPath, FileListCallback callback) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            callback.onError("no box in use");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("page", Integer.valueOf(page));
        params.put("path", folderPath);
        listCall(comm, "list", params, true, callback);
    }

    /**
     * This phone's sync folder on the box in use; the body has no results while there is none.
     */
    public static void getSyncFolder(Context context, FolderResultCallback callback) {
        syncFolderCall(context, "syncFolder", new HashMap<>(), callback);
    }

    /**
     * Makes this phone's sync folder, named after the phone model, at the root of the box in use.
     */
    public static void createSyncFolder(Context context, FolderResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", Build.MODEL);
        syncFolderCall(context, "createSyncFolder", params, callback);
    }

    private static void syncFolderCall(Context context, String api, Map<String, Object> params, FolderResultCallback callback) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            callback.onRequestError("no box in use");
            return;
        }
        GatewayApi2.enqueue(true, () -> GatewayApi2.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "file", api, params, SyncFolderResponseBody.class),
                body -> callback.onFolderResult(isOk(body), body), callback::onRequestError);
    }

    /**
     * Uploads sourceFolder + fileName into the folder at the box path targetFolderPath of the box in
     * use as a sync transfer (type 103): it is kept in TransferDatabase under its file name, and a
     * TransferStateEvent tells its end (1000 done, 1040 failed).
     */
    public static void autoUpload(Context context, String sourceFolder, String fileName, String targetFolderPath, boolean mainThread) {
        File file = new File(sourceFolder, fileName);
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            endTransfer(context, fileName, 103, fileName, file.getPath(), false);
            return;
        }
        uploadFile(comm, file, null, targetFolderPath, null, mainThread, new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                endTransfer(context, fileName, 103, fileName, file.getPath(), true);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                endTransfer(context, fileName, 103, fileName, file.getPath(), false);
            }

            @Override
            public void onError(String msg) {
                endTransfer(context, fileName, 103, fileName, file.getPath(), false);
            }
        });
    }

    /**
     * Downloads the file with uuid fileKey of the box boxUuid (it must be the box in use) to filePath
     * as a download transfer (type 102): it is kept in TransferDatabase under fileKey, and a
     * TransferStateEvent tells its end; a file of another size than fileSize counts as failed.
     */
    public static void downloadFile(Context context, String boxUuid, String boxBind, String filePath, long fileSize, String fileKey, boolean mainThread) {
        File target = new File(filePath);
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null || !comm.getBoxUuid().equals(boxUuid) || !comm.getBoxBind().equals(boxBind)) {
            endTransfer(context, fileKey, 102, target.getName(), filePath, false);
            return;
        }
        downloadFile(comm, fileKey, target, mainThread, new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                endTransfer(context, fileKey, 102, target.getName(), filePath, target.length() == fileSize);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                endTransfer(context, fileKey, 102, target.getName(), filePath, false);
            }

            @Override
            public void onError(String msg) {
                endTransfer(context, fileKey, 102, target.getName(), filePath, false);
            }
        });
    }

    private static void endTransfer(Context context, String keyName, int type, String fileName, String localPath, boolean done) {
        int state = done ? 1000 : 1040;
        TransferDatabase.getInstance(context).saveTransferItem(new TransferItem(keyName, type, fileName, localPath, state));
        EventBusUtil.post(new TransferStateEvent(keyName, fileName, type, state));
    }

    /**
     * Where the thumbnail of the box file with uuid is kept on the phone.
     */
    public static String getThumbImagePath(Context context, String uuid) {
        return new File(new File(context.getCacheDir(), "thumb"), uuid).getPath();
    }
}
