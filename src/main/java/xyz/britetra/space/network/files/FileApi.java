package xyz.britetra.space.network.files;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * The box's file service, reached through sealed gateway calls: list and search by page, create
 * folders, delete, rename, move or copy, upload, download and thumbnails. Each request runs on the
 * shared pool; with mainThread its callback runs on the main thread, otherwise on the pool thread.
 * The forms that take no session use the box in use; transfers (uploadFile with a task id,
 * autoUpload, downloadFile with a file key) report through TransferStateEvent and, with record,
 * TransferDatabase.
 */
public class FileApi {
    private static final String TAG = FileApi.class.getSimpleName();
    public static final int TRANSFER_DOWNLOAD = 102;
    public static final int TRANSFER_UPLOAD = 103;
    public static final int STATE_FINISHED = 1000;
    public static final int STATE_FAILED = 1040;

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
        GatewayClient.enqueue(mainThread, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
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
        GatewayClient.enqueue(mainThread, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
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
        Map<String, Object> params = uploadParams(file, folder, folderPath, md5);
        GatewayClient.enqueue(mainThread, () -> GatewayClient.upload(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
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
        GatewayClient.enqueue(mainThread, () -> {
            GatewayClient.download(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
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
     * Where the thumbnail of the box file with uuid is kept on the phone.
     */
    public static String getThumbImagePath(Context context, String uuid) {
        return new File(new File(context.getCacheDir(), "thumb"), uuid).getPath();
    }

    private static void folderCall(Context context, String api, Map<String, Object> params, FolderResultCallback callback) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            callback.onRequestError("no box in use");
            return;
        }
        GatewayClient.enqueue(true, () -> GatewayClient.call(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), "file", api, params, SyncFolderResponseBody.class),
                body -> callback.onFolderResult(isOk(body), body), callback::onRequestError);
    }

    /**
     * This member's sync folder on the box in use; the body has no results while there is none.
     */
    public static void getSyncFolder(Context context, FolderResultCallback callback) {
        folderCall(context, "syncFolder", new HashMap<>(), callback);
    }

    /**
     * Makes this member's sync folder, named after the phone, in the box's root.
     */
    public static void createSyncFolder(Context context, FolderResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", Build.MODEL);
        folderCall(context, "createSyncFolder", params, callback);
    }

    /**
     * Page page (0 for every entry at once) of the folder at path on the box in use.
     */
    public static void getFileList(Context context, String page, String path, FileListCallback callback) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            callback.onError("no box in use");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("page", Integer.parseInt(page));
        listCall(comm, "list", params, true, callback);
    }

    private static void reportTransfer(Context context, String keyName, String fileName, String localPath, int type, boolean ok, boolean record) {
        int state = ok ? STATE_FINISHED : STATE_FAILED;
        if (record) {
            TransferDatabase.getInstance(context).saveTransferItem(new TransferItem(keyName, type, fileName,
                    new File(localPath).getParent() + File.separator, state));
        }
        EventBusUtil.post(new TransferStateEvent(keyName, fileName, type, state));
    }

    private static Map<String, Object> uploadParams(File file, UUID folder, String folderPath, String md5) {
        Map<String, Object> params = new HashMap<>();
        params.put("parentUuid", uuidText(folder));
        params.put("path", folderPath);
        params.put("name", file.getName());
        params.put("size", file.length());
        params.put("md5", md5);
        return params;
    }

    private static boolean uploadNow(GatewayCommunicationBase comm, File file, UUID folder, String folderPath, String md5) {
        Map<String, Object> params = uploadParams(file, folder, folderPath, md5);
        try {
            return comm != null && file.isFile() && isOk(GatewayClient.upload(comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                    comm.getTransformation(), comm.getIvParams(), params, file, ItemResponseBody.class));
        } catch (IOException e) {
            LogUtil.error(TAG, "upload error: " + e);
            return false;
        }
    }

    /**
     * Uploads dir/name into the folder with uuid folder (root when null), blocking; without a
     * session the box in use is taken. The outcome is posted under the task id.
     */
    public static void uploadFile(UUID taskId, String dir, String name, long size, String md5, UUID folder, String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, Context context, boolean record) {
        GatewayCommunicationBase comm = accessToken == null ? GatewayCommunicationStore.getGatewayCommunicationBase(context)
                : new GatewayCommunicationBase(null, null, boxDomain, accessToken, secretKey, transformation, ivParams);
        File file = new File(dir, name);
        boolean ok = uploadNow(comm, file, folder, null, md5);
        reportTransfer(context, taskId == null ? name : taskId.toString(), name, file.getPath(), TRANSFER_UPLOAD, ok, record);
    }

    /**
     * Uploads sourceFolder + fileName into the folder at targetFolderPath on the box in use,
     * blocking; the outcome is posted under the file name.
     */
    public static void autoUpload(Context context, String sourceFolder, String fileName, String targetFolderPath, boolean record) {
        File file = new File(sourceFolder, fileName);
        boolean ok = uploadNow(GatewayCommunicationStore.getGatewayCommunicationBase(context), file, null, targetFolderPath, null);
        reportTransfer(context, fileName, fileName, file.getPath(), TRANSFER_UPLOAD, ok, record);
    }

    /**
     * Downloads the file with uuid fileKey (at filePath on the box) from the box in use into the
     * app's downloads folder; the outcome is posted under the file key.
     */
    public static void downloadFile(Context context, String boxUuid, String boxBind, String filePath, long size, String fileKey, boolean record) {
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        File target = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            reportTransfer(context, fileKey, name, target.getPath(), TRANSFER_DOWNLOAD, false, record);
            return;
        }
        downloadFile(comm, fileKey, target, false, new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                reportTransfer(context, fileKey, name, target.getPath(), TRANSFER_DOWNLOAD, true, record);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                reportTransfer(context, fileKey, name, target.getPath(), TRANSFER_DOWNLOAD, false, record);
            }

            @Override
            public void onError(String msg) {
                reportTransfer(context, fileKey, name, target.getPath(), TRANSFER_DOWNLOAD, false, record);
            }
        });
    }
}
