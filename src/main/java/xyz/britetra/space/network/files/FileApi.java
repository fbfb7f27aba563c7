package xyz.britetra.space.network.files;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.gateway.GatewayApi2;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * The box's file service, reached through sealed gateway calls: list and search by page, create
 * folders, delete, rename, move or copy, upload, download and thumbnails. Each request runs on the
 * shared pool; with mainThread its callback runs on the main thread, otherwise on the pool thread.
 */
public class FileApi {
    private static final String TAG = FileApi.class.getSimpleName();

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
     * Uploads the phone file name in dir into the folder with uuid folder (null for the root) of
     * the box reached through boxDomain with the given token and keys, or, while accessToken is
     * null, of the box in use. No result is reported.
     */
    public static void uploadFile(UUID folder, String dir, String name, long size, String md5, String boxUuid, String boxDomain, String accessToken, String secretKey, String transformation, String ivParams, Context context, boolean mainThread) {
        GatewayCommunicationBase comm = accessToken != null ? new GatewayCommunicationBase(boxUuid, null, boxDomain, accessToken, secretKey, transformation, ivParams)
                : GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            LogUtil.error(TAG, "upload without a box in use: " + name);
            return;
        }
        uploadFile(comm, new File(dir, name), folder, null, md5, mainThread, null);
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
     * Where the thumbnail of the box file with uuid is kept on the phone.
     */
    public static String getThumbImagePath(Context context, String uuid) {
        return new File(new File(context.getCacheDir(), "thumb"), uuid).getPath();
    }
}
