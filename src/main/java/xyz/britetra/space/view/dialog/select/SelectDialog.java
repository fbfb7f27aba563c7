/*
 * Not a Dialog itself: it keeps a stack of folder UUIDs whose top is the folder shown. It fetches
 * pages of that folder through FileApi, using the gateway session from GatewayCommunicationStore,
 * and holds one inflated bottom bar that the screen places through FooterListener.setBottomView.
 * Each bar button reads the selection from FooterListener and starts a request. Its outcome
 * reaches ItemListener through serviceCallback and onServiceResult, but a plain download goes to
 * TransferManager instead. Move and copy run through a FolderListView that is created on first use
 * and calls back into this object. Every call checks its listener for null and skips a missing
 * one.
 */
package xyz.britetra.space.view.dialog.select;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileItemCallback;
import xyz.britetra.space.network.files.FileListCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.view.dialog.DialogHelper;
import xyz.britetra.space.view.dialog.folder.FolderListView;

/**
 * Browses the box's folders for a screen that lists files, one folder on top of a stack at a time,
 * and offers the file operations on the screen's selection in a bottom bar: download, share,
 * rename, move, copy and delete. Folder pages and operation results go back through ItemListener;
 * the selection and the place of the bar come from FooterListener. Move and copy pick their target
 * folder in a FolderListView.
 */
public class SelectDialog implements FolderListView.FolderSelectCallback, FolderListView.FolderPathCallback {
    /**
     * A folder equal to ROOT_UUID is never sent as an id: listing it and moving or copying into it
     * both pass null as the folder to FileApi.
     */
    private static final String ROOT_UUID = "00000000-0000-0000-0000-000000000000";

    private final Context context;
    /**
     * Bottom is the first folder opened and top is the one shown; a stack passed to the
     * constructor is used as is, so the caller's reference and getUuidStack see every change made
     * here.
     */
    private final ArrayStack<UUID> uuidStack;
    private final View bottomView;
    private final TextView countView;
    private final View renameButton;
    private ItemListener itemListener;
    private FooterListener footerListener;
    private FolderListView folderListView;
    private Dialog waitingDialog;
    /**
     * Mirrors the last showSelected or dismiss call, not what the screen actually draws.
     */
    private boolean showing;
    /**
     * Tells the screen whether the last requested page adds to its list or replaces it; only
     * loadPage with a page above 1 sets it.
     */
    private boolean appendable;
    /**
     * Keeps openDirectory's order and category so that loadPage can request later pages the same
     * way.
     */
    private String order;
    private String category;

    /**
     * uuidStack is the folder stack to start from; null starts with none open.
     */
    public SelectDialog(Context context, ArrayStack<UUID> uuidStack) {
        this.context = context;
        this.uuidStack = uuidStack != null ? uuidStack : new ArrayStack<>();
        bottomView = LayoutInflater.from(context).inflate(R.layout.select_dialog_bottom, null);
        countView = bottomView.findViewById(R.id.select_count);
        renameButton = bottomView.findViewById(R.id.select_rename);
        // Download and share take the same path through download and differ only in the flag.
        bottomView.findViewById(R.id.select_download).setOnClickListener(v -> download(false));
        bottomView.findViewById(R.id.select_share).setOnClickListener(v -> download(true));
        renameButton.setOnClickListener(v -> showRenameDialog());
        bottomView.findViewById(R.id.select_move).setOnClickListener(v -> pickTarget(false));
        bottomView.findViewById(R.id.select_copy).setOnClickListener(v -> pickTarget(true));
        bottomView.findViewById(R.id.select_delete).setOnClickListener(v -> confirmDelete());
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setFooterListener(FooterListener footerListener) {
        this.footerListener = footerListener;
    }

    // ===== folders =====

    /**
     * Makes uuid the current folder, going back to it when it is already in the stack, and loads
     * the given page of it ordered by order and limited to category (both may be null).
     */
    public void openDirectory(UUID uuid, int page, String order, String category) {
        // Trace: with the stack [A, B, C], opening B finds index 1 and pops until two entries
        // remain, giving [A, B]; opening D instead gives [A, B, C, D].
        int index = uuidStack.indexOf(uuid);
        if (index >= 0) {
            while (uuidStack.size() > index + 1) {
                uuidStack.pop();
            }
        } else {
            uuidStack.push(uuid);
        }
        // Opening always replaces the shown list, even when page is above 1.
        appendable = false;
        this.order = order;
        this.category = category;
        requestPage(uuid, page, order, category);
    }

    /**
     * Loads a page of the current folder in the order and category it was opened with; a page
     * after the first adds to what is shown.
     */
    public void loadPage(int page) {
        UUID uuid = getCurrentUuid();
        if (uuid != null) {
            // Page 1 or lower replaces the list; pages 2 and up add to it.
            appendable = page > 1;
            requestPage(uuid, page, order, category);
        }
    }

    public boolean canAppend() {
        return appendable;
    }

    /**
     * With push, uuid goes on top of the stack unless it is there already.
     */
    public void setCurrentDirectory(String uuid, boolean push) {
        // UUID.fromString throws IllegalArgumentException for a string that is not a UUID.
        UUID current = UUID.fromString(uuid);
        // Without push the stack is left alone, and a folder already on top is not pushed again,
        // so it is never doubled.
        if (push && !current.equals(getCurrentUuid())) {
            uuidStack.push(current);
        }
    }

    public UUID getCurrentUuid() {
        return uuidStack.empty() ? null : uuidStack.peek();
    }

    public UUID getParentUuid() {
        // Fewer than two entries means there is no parent, so the result is null.
        return uuidStack.size() < 2 ? null : uuidStack.get(uuidStack.size() - 2);
    }

    public ArrayStack<UUID> getUuidStack() {
        return uuidStack;
    }

    public int getStackSize() {
        return uuidStack.size();
    }

    /**
     * Clears the folders, resets paging and hides the bar, but keeps the listeners and the
     * FolderListView.
     */
    public void reset() {
        uuidStack.clear();
        appendable = false;
        dismiss();
    }

    private void requestPage(UUID uuid, int page, String order, String category) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        // Without a gateway session nothing is sent; -200 with no data is reported, the same
        // status onAuthError uses.
        if (comm == null) {
            reportPage(-200, null, null, null);
            return;
        }
        // Captured before the call so that the result names the folder that was asked for, even if
        // the stack changed while the request ran.
        String requested = uuid.toString();
        FileApi.getFileList(context, comm.getBoxUuid(), comm.getBoxBind(), ROOT_UUID.equals(requested) ? null : uuid,
                page, null, order, category, comm.getBoxDomain(), comm.getAccessToken(), comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams(), true, new FileListCallback() {
                    @Override
                    public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count) {
                        // A null list becomes an empty one, so a success always carries a list.
                        List<CustomizeFile> files = CustomizeFileMapper.toCustomizeFiles(fileList == null ? new ArrayList<>() : fileList);
                        reportPage(code, requested, files, pageInfo);
                    }

                    @Override
                    public void onFailed(Integer code, String msg, String requestId) {
                        // A failure passes the server's code with no data; a transport error in
                        // onError is reported as -500.
                        reportPage(code, null, null, null);
                    }

                    @Override
                    public void onError(String msg) {
                        reportPage(-500, null, null, null);
                    }
                });
    }

    private void reportPage(Integer status, String uuid, List<CustomizeFile> files, PageInfo pageInfo) {
        if (itemListener != null) {
            itemListener.onSearchResult(status, uuid, files, pageInfo);
        }
    }

    // ===== bottom bar =====

    /**
     * Shows the bar for count selected files; renaming needs exactly one.
     */
    public void showSelected(int count) {
        countView.setText(context.getString(R.string.select_count, count));
        // Rename is enabled only for exactly one file; showRenameDialog checks the count again
        // itself.
        renameButton.setEnabled(count == 1);
        showing = true;
        if (footerListener != null) {
            footerListener.setBottomView(bottomView, true);
        }
    }

    public void dismiss() {
        showing = false;
        if (footerListener != null) {
            footerListener.setBottomView(bottomView, false);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Ends the wait for a download. With a path, the file is shared when share is set, and is
     * otherwise reported saved.
     */
    public void showFile(String path, boolean share) {
        // The wait is closed first, so every call ends it, including one with a null path after a
        // failed share.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        if (path == null) {
            return;
        }
        if (share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            // A null title leaves the chooser's title to the system.
            context.startActivity(Intent.createChooser(intent, null));
        } else {
            ToastUtil.showTextToast(context.getString(R.string.select_downloaded, path));
        }
    }

    private List<CustomizeFile> getSelectedFiles() {
        // No listener and a null list both give an empty list, so callers can take the size or
        // loop without null checks.
        List<CustomizeFile> files = footerListener == null ? null : footerListener.getSelectedFiles();
        return files == null ? new ArrayList<>() : files;
    }

    private List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (CustomizeFile file : getSelectedFiles()) {
            ids.add(file.getId());
        }
        return ids;
    }

    /**
     * The function name is carried into onServiceResult so that one handler can tell the
     * operations apart.
     */
    private FileItemCallback serviceCallback(String function) {
        return new FileItemCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
                // On success msg is passed on; for share_file, onServiceResult takes it as the
                // path of the saved file.
                onServiceResult(true, function, msg);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                onServiceResult(false, function, msg);
            }

            @Override
            public void onError(String msg) {
                onServiceResult(false, function, msg);
            }
        };
    }

    private void onServiceResult(boolean ok, String function, String msg) {
        // Sharing ends its wait here: success shares the file at msg and failure only closes the
        // wait; this runs before the failure toast and the listener.
        if ("share_file".equals(function)) {
            showFile(ok ? msg : null, true);
        }
        if (!ok) {
            ToastUtil.showTextToast(context.getString(R.string.select_operation_failed));
        }
        if (itemListener != null) {
            itemListener.onServiceResult(ok, function);
        }
    }

    /**
     * Downloads the single selected file into the phone's download folder; folders are skipped.
     * To share, the file is fetched here; a download goes to the transfer list, whose events tell
     * the screen when it ends (the screen closes the wait through showFile).
     */
    private void download(boolean share) {
        List<CustomizeFile> files = getSelectedFiles();
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        // Anything but one non-folder file, or a missing session, returns with no wait dialog and
        // no report.
        if (files.size() != 1 || "folder".equals(files.get(0).getMime()) || comm == null) {
            return;
        }
        CustomizeFile file = files.get(0);
        // Kept in waitingDialog so that showFile can close it; for a plain download only the
        // screen's call to showFile does.
        waitingDialog = DialogHelper.createLoadingDialog(context, context.getString(R.string.select_downloading), false);
        waitingDialog.show();
        if (share) {
            // Shared files land in the same download folder, under the file's own name.
            File target = new File(TransferManager.getDownloadDir(context), file.getName());
            FileApi.downloadFile(comm, file.getId(), target, true, serviceCallback("share_file"));
        } else {
            // No callback is passed here, so this path reports nothing to ItemListener.
            TransferManager.getInstance(context).download(file.getId(), file.getName(), file.getSize());
        }
    }

    private void showRenameDialog() {
        List<CustomizeFile> files = getSelectedFiles();
        if (files.size() != 1) {
            return;
        }
        CustomizeFile file = files.get(0);
        View view = LayoutInflater.from(context).inflate(R.layout.britetra_space_two_button_edit_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.select_rename);
        EditText input = view.findViewById(R.id.dialog_input);
        input.setText(file.getName());
        Dialog dialog = new Dialog(context, R.style.BritetraDialog);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            // The trimmed name must pass isLegalFilename; otherwise a hint is shown and the dialog
            // stays open for another try.
            String name = StringUtils.trimString(input.getText().toString());
            if (!StringUtils.isLegalFilename(name)) {
                ToastUtil.showTextToast(context.getString(R.string.illegal_filename_hint));
                return;
            }
            dialog.dismiss();
            GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
            // Without a session the dialog still closes, but nothing is sent and nothing is
            // reported.
            if (comm != null) {
                FileApi.renameFile(comm, file.getId(), name, true, serviceCallback("modify_file"));
            }
        });
        dialog.show();
    }

    private void confirmDelete() {
        // The ids are read when the question opens, so the deletion uses that selection even if it
        // changes before the answer.
        List<String> ids = getSelectedIds();
        if (ids.isEmpty()) {
            return;
        }
        DialogHelper.showSelectDialog(context, context.getString(R.string.select_delete_confirm, ids.size()),
                (dialog, which) -> {
                    GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
                    if (comm != null) {
                        FileApi.deleteFiles(comm, ids, true, serviceCallback("delete_file"));
                    }
                }, null);
    }

    private void pickTarget(boolean copy) {
        // Built on the first move or copy and reused, so its callbacks are registered only once.
        if (folderListView == null) {
            folderListView = new FolderListView(context);
            folderListView.pushCallback(this);
            folderListView.pushPathCallback(this);
        }
        folderListView.show(copy);
    }

    // ===== FolderListView callbacks =====

    @Override
    public void onConfirm(boolean canTransfer, UUID selectUUID, Boolean copyMode, ArrayStack<UUID> stack, List<UUID> selectedUuids) {
        // A request is sent only when a transfer is allowed and both a target and a mode are
        // given; the screen hears the outcome in every case.
        if (canTransfer && selectUUID != null && copyMode != null) {
            GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
            if (comm != null) {
                // The selection is read at confirm time, and the mode picks copy_file or move_file
                // as the reported name.
                FileApi.moveFiles(comm, getSelectedIds(), ROOT_UUID.equals(selectUUID.toString()) ? null : selectUUID,
                        copyMode, true, serviceCallback(copyMode ? "copy_file" : "move_file"));
            }
        }
        if (footerListener != null) {
            footerListener.onSelectResult(canTransfer, selectUUID, copyMode, stack, selectedUuids);
        }
    }

    @Override
    public void onFolderCreated(UUID parentUUID) {
        if (footerListener != null) {
            footerListener.onFolderCreated(parentUUID);
        }
    }

    /**
     * Path changes in the picker leave this object's own stack untouched.
     */
    @Override
    public void updatePath(ArrayStack<UUID> stack) {
    }

    @Override
    public void addFolderToPath(UUID parentUUID, String path, String uuid) {
        // A folder made from the picker is forwarded like onFolderCreated; path and uuid are not
        // used here.
        onFolderCreated(parentUUID);
    }

    /**
     * Move and copy start from the folder shown.
     */
    @Override
    public UUID getOriginUuid() {
        return getCurrentUuid();
    }

    @Override
    public int getSelectedCount() {
        return getSelectedFiles().size();
    }

    @Override
    public void onAuthError() {
        // An auth error in the picker is reported as a page result of -200 with no data.
        if (itemListener != null) {
            itemListener.onSearchResult(-200, null, null, null);
        }
    }

    /**
     * Folder pages and the outcome of each operation, named "share_file", "modify_file",
     * "move_file", "copy_file" or "delete_file".
     */
    public interface ItemListener {
        /**
         * status is the server's code, -200 when there is no session or auth failed, or -500 for a
         * transport error; uuid names the folder that was requested.
         */
        void onSearchResult(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo);

        void onServiceResult(boolean ok, String function);
    }

    /**
     * The screen's side of the bottom bar.
     */
    public interface FooterListener {
        List<CustomizeFile> getSelectedFiles();

        void setBottomView(View view, boolean visible);

        ArrayStack<UUID> getSelectedUuids();

        void onSelectResult(boolean ok, UUID uuid, Boolean copy, ArrayStack<UUID> uuidStack, List<UUID> uuids);

        void onFolderCreated(UUID uuid);

        boolean handleBack();
    }
}
