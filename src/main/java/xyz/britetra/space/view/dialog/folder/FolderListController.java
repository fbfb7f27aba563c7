/*
 * Keeps the state of a folder picker: a stack of folder UUIDs for the path taken and the UUID of
 * the folder now open. The root is null inside the controller and the all-zero UUID string in
 * callback results; the public fetch and create methods turn the all-zero UUID into null. Listings
 * and folder creation go to FileApi with gateway data read from GatewayCommunicationStore on each
 * call, and the results come back through FolderListCallback. Stack changes are reported through
 * onStackChanged with the new size. setCallback must be called before any request, because results
 * are dropped while it is null.
 */
package xyz.britetra.space.view.dialog.folder;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.GatewayCommunicationStore;

public class FolderListController {
    /**
     * Null until the first push or restore, and set back to null when cleared or popped empty;
     * code reading it must treat null as empty.
     */
    private ArrayStack<UUID> folderStack;
    private UUID currentUuid = null;
    private Context context;
    private boolean loading;

    private FolderListCallback callback;

    public FolderListController(@NonNull Context context) {
        this.context = context;
    }

    public void setCallback(FolderListCallback callback) {
        this.callback = callback;
    }

    public interface FolderListCallback {
        /**
         * code is -200 when no gateway info is stored and -1 on onError. The list and pageInfo are
         * null on every failure path. folderUuid is the folder asked for (the all-zero UUID for the
         * root), and for a created folder the folder it was created in.
         */
        void onFolderList(Integer code, String folderUuid, List<CustomizeFile> fileListItems, PageInfo pageInfo);
        /**
         * success is true only on the success path, and dirName and uuid are null unless the
         * server returned a directory item.
         */
        void onFolderCreated(Integer code, boolean success, String folderUuid, String dirName, String uuid);
        /**
         * Receives the stack size, which is 0 when the stack is null.
         */
        void onStackChanged(int newSize);
    }

    //===== 辅助方法 =====
    private void reportServiceError(String service) {
        // Only the two service keys below produce a callback; any other key, or a missing
        // callback, does nothing.
        if (callback == null || service == null) {
            return;
        }

        switch (service) {
            case "list_folders":
                callback.onFolderList(-200, null, null, null);
                break;

            case "create_folder":
                callback.onFolderCreated(-200, false, null, null, null);
                break;

            default:
                break;
        }
    }

    private void fetchFolderList(UUID uuid, Integer page, Integer pageSize, String order, String category){
        GatewayCommunicationBase deviceInfo = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        // Turns null into the root string reported back to the callback, while the request itself
        // still receives the null uuid.
        String folderUuid = uuid == null ? "00000000-0000-0000-0000-000000000000" : uuid.toString();
        if (deviceInfo != null) {
            // A null pageSize defaults to 20; page, order and category are passed through
            // unchanged.
            FileApi.getFileList(context, deviceInfo.getBoxUuid(), deviceInfo.getBoxBind(), uuid,
                    page, null == pageSize ? 20 : pageSize, order, category,
                    deviceInfo.getBoxDomain(), deviceInfo.getAccessToken(),
                    deviceInfo.getSecretKey(), deviceInfo.getTransformation(),
                    deviceInfo.getIvParams(), true, new FileListCallback() {
                        @Override
                        public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileListItems, PageInfo pageInfo, Integer total) {
                            // Keeps only items whose is_dir is TRUE, skipping null items and null
                            // flags; dirList stays null when there are no folders at all.
                            List<FileListItem> dirList = null;
                            if (null != fileListItems) {
                                for (FileListItem item : fileListItems) {
                                    if (null != item) {
                                        Boolean isDir = item.getIs_dir();
                                        if (null != isDir && isDir) {
                                            if (null == dirList) {
                                                dirList = new ArrayList<>();
                                            }
                                            dirList.add(item);
                                        }
                                    }
                                }
                            }
                            loading = false;
                            if (callback != null) {
                                callback.onFolderList(code, folderUuid, CustomizeFileMapper.toCustomizeFiles(dirList), pageInfo);
                            }
                        }

                        @Override
                        public void onFailed(Integer code, String msg, String requestId) {
                            loading = false;
                            if (callback != null) {
                                callback.onFolderList(code, folderUuid, null, null);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            loading = false;
                            if (callback != null) {
                                // Unlike onFailed, no folder UUID is reported here, so the caller
                                // cannot tell which request failed.
                                callback.onFolderList(-1, null, null, null);
                            }
                        }
                    });
        } else {
            reportServiceError("list_folders");
        }
    }

    private void createFolder(UUID uuid, String name) {
        GatewayCommunicationBase deviceInfo = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        String folderUuid = uuid == null ? "00000000-0000-0000-0000-000000000000" : uuid.toString();
        if (deviceInfo != null) {
            FileApi.createFolder(context, deviceInfo.getBoxUuid(), uuid, name,
                    deviceInfo.getBoxDomain(), deviceInfo.getAccessToken(),
                    deviceInfo.getSecretKey(), deviceInfo.getTransformation(),
                    deviceInfo.getIvParams(), true, new FileItemCallback() {
                        @Override
                        public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                            // These shadow the outer uuid and name, so the reported dirName and
                            // uuid are the created folder's, while folderUuid is still the parent
                            // folder.
                            String uuid = null;
                            String name = null;
                            if (null != data) {
                                Boolean isDir = data.getIs_dir();
                                if (null != isDir && isDir) {
                                    name = data.getName();
                                    uuid = data.getUuid();
                                }
                            }
                            if (callback != null) {
                                callback.onFolderCreated(code, true, folderUuid, name, uuid);
                            }
                        }

                        @Override
                        public void onFailed(Integer code, String msg, String requestId) {
                            if (callback != null) {
                                callback.onFolderCreated(code, false, folderUuid, null, null);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            if (callback != null) {
                                callback.onFolderCreated(-1, false, null, null, null);
                            }
                        }
                    });
        } else {
            reportServiceError("create_folder");
        }
    }

    //===== 堆栈操作 =====
    private void notifyStackChanged() {
        if (callback != null) {
            // Reports 0 when the stack has been dropped to null.
            callback.onStackChanged(getStackSize());
        }
    }

    public int getStackSize() {
        return folderStack == null ? 0 : folderStack.size();
    }

    public boolean isAtRoot() {
        // When both the stack top and currentUuid are set, the result is whether they match;
        // otherwise the check falls through to currentUuid alone.
        if (folderStack != null && !folderStack.empty()) {
            UUID topUuid = folderStack.peek();
            if (topUuid != null && currentUuid != null) {
                return topUuid.toString().equals(currentUuid.toString());
            }
        }
        // the all-zero UUID stands for the root folder
        return currentUuid == null || "00000000-0000-0000-0000-000000000000".equals(currentUuid.toString());
    }

    /**
     * Sets the current folder back to the root.
     */
    public void clearStack() {
        currentUuid = null;
        if (folderStack != null) {
            // The stack is dropped to null, not emptied, so a stack handed out through onConfirm
            // keeps its folders; pushDirectory and restoreStack create a new one. Listeners are
            // notified only if a stack existed.
            folderStack = null;
            notifyStackChanged();
        }
    }

    public void restoreStack(ArrayStack<UUID> stack){
        // A null or empty source is handled the same way as clearStack.
        if (stack == null || stack.empty()) {
            clearStack();
            return;
        }

        if (folderStack == null) {
            folderStack = new ArrayStack<>();
        } else {
            folderStack.clear();
        }

        // Elements are pushed in the order the source's iterator returns them, and currentUuid
        // then becomes the resulting top.
        for (UUID uuid : stack) {
            folderStack.push(uuid);
        }

        currentUuid = folderStack.peek();

        notifyStackChanged();
    }

    //===== 业务方法 =====
    public List<CustomizeFile> listCustomizeFiles(String currentUuid) {
        String boxUuid = null;
        String boxBind = null;
        List<Map<String, String>> boxInfoList = BoxDatabase.queryBoxesByField(context.getApplicationContext(), "status", String.valueOf(3));
        if (boxInfoList != null) {
            for (Map<String, String> info : boxInfoList) {
                if (info != null && info.containsKey("uuid") && info.containsKey("bind")) {
                    boxUuid = info.get("uuid");
                    boxBind = info.get("bind");
                    break;
                }
            }
        }

        List<FileListItem> fileList = null;
        if (boxUuid != null && boxBind != null) {
            fileList = AlarmDbUtil.getFileList(boxUuid, boxBind, currentUuid);
        }
        if (fileList == null) {
            fileList = BoxDatabase.queryFileList(context.getApplicationContext(), currentUuid);
        }
        return null == fileList ? null : CustomizeFileMapper.toCustomizeFiles(fileList);
    }

    public void loadFolderPage(Integer pageNum) {
        // Lists the folder now open, with the default page size and no order or category.
        fetchFolderPage(currentUuid, pageNum, null, null, null);
    }

    public void fetchFolderPage(UUID uuid, Integer page, Integer pageSize, String order, String category){
        // Both null and the all-zero UUID request the root, and both report the all-zero string
        // back.
        if (null != uuid && "00000000-0000-0000-0000-000000000000".equals(uuid.toString())) {
            uuid = null;
        }
        fetchFolderList(uuid, page, pageSize, order, category);
    }

    public void createFolderInCurrent(String name) {
        // Creates the folder inside the one now open; the root is passed as null.
        createFolderIn(currentUuid, name);
    }

    public void createFolderIn(UUID uuid, String name) {
        if (uuid != null && uuid.toString().equals("00000000-0000-0000-0000-000000000000")) {
            uuid = null;
        }
        createFolder(uuid, name);
    }

    /**
     * Opens a folder by its UUID string: a null or empty path means the root, and a valid UUID
     * becomes currentUuid. A path that cannot be parsed leaves currentUuid unchanged and pushes
     * nothing, yet the stack is still created and listeners are still notified. A folder equal to
     * the current top is not pushed again, so pushing A twice gives [A], not [A, A].
     */
    public void pushDirectory(String path) {
        if (folderStack == null) {
            folderStack = new ArrayStack<>();
        }
        boolean needPush = true;
        boolean parseSuccess = false;
        UUID uuid;
        if (TextUtils.isEmpty(path)) {
            currentUuid = null;
            parseSuccess = true;
        } else {
            try {
                currentUuid = UUID.fromString(path);
                parseSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (parseSuccess) {
            if (!folderStack.empty()) {
                uuid = folderStack.peek();
                if (uuid == null && currentUuid == null) {
                    needPush = false;
                } else if (uuid != null && uuid.equals(currentUuid)) {
                    needPush = false;
                }
            }
            if (needPush) {
                folderStack.push(currentUuid);
            }
        }
        notifyStackChanged();
    }

    /**
     * Needs an existing stack, since pop is called on it directly. With [root, A, B], one pop
     * leaves A current and returns it; popping the last entry drops the stack to null and returns
     * null, meaning the root.
     */
    public UUID popDirectory() {
        folderStack.pop();
        UUID parentUuid = null;
        if (folderStack.empty()) {
            folderStack = null;
        } else {
            parentUuid = folderStack.peek();
        }
        currentUuid = parentUuid;
        notifyStackChanged();
        return parentUuid;
    }

    public UUID getCurrentUuid() {
        return currentUuid;
    }

    /**
     * Returns the controller's own stack object, so changes made by the caller change the
     * controller's state.
     */
    public ArrayStack<UUID> getFolderStack() {
        return folderStack;
    }
}
