/*
 * Builds a full-height bottom dialog for choosing a destination folder for upload, copy or cut,
 * plus a small centered dialog for naming a new folder. FolderListController owns the directory
 * stack, the current folder UUID, page fetching and folder creation. loadFolder first shows the
 * controller's cached folders; the server's pages then arrive through the FolderListCallback
 * methods, which are posted via ViewHandler and dropped if they belong to a folder the user has
 * already left. The outside world is reached through whichever FolderSelectCallback and
 * FolderPathCallback sit on top of their stacks; show reads the starting path from the first, and
 * confirm or exit report back through onConfirm.
 */
package xyz.britetra.space.view.dialog.folder;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.adapter.files.FileAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.ToastManager;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.DisplayHelper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.view.BottomDialog;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.rv.FooterView;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

/**
 * 文件夹列表视图
 */
public class FolderListView implements FolderListController.FolderListCallback, FileAdapter.FileItemListener {
    private static final String TAG = FolderListView.class.getSimpleName();

    /**
     * Owns the directory stack and all loading and creation; its results come back through the
     * FolderListCallback methods of this class.
     */
    private FolderListController controller;
    private FolderSelectCallback callback;
    private List<CustomizeFile> customizeFiles;
    /**
     * Null means upload, true copy, false cut; it picks the title prefix and turns on the origin
     * check in the confirm handler.
     */
    private Boolean copyMode;
    private ToastManager toastManager;
    private ViewHandler viewHandler;
    private FileAdapter fileAdapter;
    /**
     * Set by showNewFolderDialog; true sends creation to the controller's current folder and later
     * navigates into the new folder, false targets the top of the callback's UUID stack instead.
     */
    private boolean isSelfNewFolder;
    /**
     * Highest page merged into the list so far; server replies through updateFileList reset it to
     * 1 and appendPage raises it.
     */
    private int currentPage;
    private int totalPages;
    /**
     * Rows needed to fill the screen, never below 7; while the list holds no more than this,
     * handlePageResult keeps requesting pages so the list can scroll.
     */
    private int maxItemsPerPage;
    /**
     * Guards against adding the footer twice to headerFooterWrapper.
     */
    private boolean footerAttached;
    /**
     * Cleared by loadFolder and set once a reply for the current folder arrives; loadMoreListener
     * ignores scroll-triggered loads until then.
     */
    private boolean resultReceived;
    private HeaderFooterWrapper headerFooterWrapper;
    /**
     * Nested callers push their own callback; the top entry is always mirrored in callback.
     */
    private ArrayStack<FolderSelectCallback> callbackStack;
    private FolderPathCallback pathCallback;
    private ArrayStack<FolderPathCallback> pathCallbackStack;
    /**
     * True when no cached list exists for the folder (or after a manual refresh); error and empty
     * screens from onFolderList are only shown then, so a cached list is not replaced by an error
     * view.
     */
    private boolean refreshable;
    /**
     * Collects the parent UUIDs of folders created from this dialog and is handed to onConfirm on
     * both confirm and exit.
     */
    private List<UUID> selectedUuids;

    private View dialogView;
    private View editDialogView;

    private ImageButton backButton;
    private TextView titleView;
    private ImageButton exitButton;
    private TextView hintView;
    private LinearLayout hintContainer;
    private RecyclerView recyclerView;
    private RelativeLayout exceptionContainer;
    private LinearLayout networkExceptionContainer;
    private LinearLayout status404Container;
    private LinearLayout emptyFolderContainer;
    private Button newFolderButton;
    private Button confirmButton;
    private Button refreshButton;
    private SwipeRefreshLayout swipeRefresh;

    // new folder dialog
    private TextView editTitleView;
    private EditText inputEdit;
    private Button cancelButton;
    private Button editConfirmButton;

    private Dialog bottomDialog;
    private Dialog newFolderDialog;
    private FooterView footerView;

    private Context context;

    public FolderListView(@NonNull Context context) {
        init(context);
    }

    /**
     * Order matters: the controller callback is set first, initData creates the list and handler,
     * initViews inflates the views that bindListeners then wires to the adapter built on that
     * list.
     */
    private void init(@NonNull Context context) {
        this.footerAttached = false;
        this.copyMode = null;
        this.currentPage = 1;
        this.totalPages = 1;
        // Floor for the page-fill threshold; initPageSize can only raise it.
        this.maxItemsPerPage = 7;
        this.resultReceived = false;
        this.refreshable = true;
        this.context = context;
        callbackStack = new ArrayStack<>();
        pathCallbackStack = new ArrayStack<>();
        controller = new FolderListController(context);
        controller.setCallback(this);
        initData();
        initViews();
        initPageSize();
        bindListeners();
    }

    private void initData() {
        viewHandler = new ViewHandler(this);
        customizeFiles = new ArrayList<>();
        toastManager = new ToastManager(context);
    }

    private void initViews() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.folder_list_dialog, null);
        backButton = dialogView.findViewById(R.id.dialog_back);
        titleView = dialogView.findViewById(R.id.dialog_title);
        exitButton = dialogView.findViewById(R.id.dialog_exit);
        hintView = dialogView.findViewById(R.id.dialog_hint);
        hintContainer = dialogView.findViewById(R.id.dialog_hint_container);
        swipeRefresh = dialogView.findViewById(R.id.swipe_refresh_container);
        refreshButton = dialogView.findViewById(R.id.refresh_now);
        exceptionContainer = dialogView.findViewById(R.id.dialog_exception_container);
        networkExceptionContainer = dialogView.findViewById(R.id.network_exception_container);
        status404Container = dialogView.findViewById(R.id.status_404_container);
        emptyFolderContainer = dialogView.findViewById(R.id.empty_folder_container);
        recyclerView = dialogView.findViewById(R.id.dialog_file_list);
        newFolderButton = dialogView.findViewById(R.id.dialog_new_folder);
        confirmButton = dialogView.findViewById(R.id.dialog_confirm);

        bottomDialog = new BottomDialog(context);
        bottomDialog.setCancelable(false);
        bottomDialog.setContentView(dialogView);

        // new folder dialog
        editDialogView = LayoutInflater.from(context).inflate(R.layout.britetra_space_two_button_edit_dialog, null);
        editTitleView = editDialogView.findViewById(R.id.dialog_title);
        inputEdit = editDialogView.findViewById(R.id.dialog_input);
        cancelButton = editDialogView.findViewById(R.id.dialog_cancel);
        editConfirmButton = editDialogView.findViewById(R.id.dialog_confirm);
        editTitleView.setText(R.string.new_folder);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputEdit.setHint(R.string.new_folder_hint);
        editConfirmButton.setText(R.string.confirm);

        newFolderDialog = new Dialog(context, R.style.BritetraDialog);
        newFolderDialog.setCancelable(false);
        newFolderDialog.setContentView(editDialogView);

        footerView = new FooterView(context);
    }

    /**
     * Counts how many 80dp rows fit in the screen below the status bar, rounding up. Example:
     * screen 2400px, status bar 100px, row 240px gives 2300/240 = 9.58, ceil 10, then max(10, 7) =
     * 10.
     */
    private void initPageSize() {
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dp_80);
        double count = (DisplayHelper.getScreenHeight(context)
                - DisplayHelper.getStatusBarHeight(context)) * 1.0 / itemHeight;
        int maxCount = (int)Math.ceil(count);
        maxItemsPerPage = Math.max(maxCount, maxItemsPerPage);
    }

    private void bindListeners() {
        fileAdapter = new FileAdapter(context, customizeFiles, 2, true);
        fileAdapter.setItemListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LineItemDecoration(1,
                Math.round(context.getResources().getDimension(R.dimen.dp_1)),
                context.getResources().getColor(R.color.white_fff7f7f9)));
        // The adapter is wrapped so a load-more footer can be attached under the file rows.
        headerFooterWrapper = new HeaderFooterWrapper(fileAdapter);
        recyclerView.setAdapter(headerFooterWrapper);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        if (backButton != null) {
            // Going up: pop the controller's stack, show the cached list of the now-current folder
            // without pushing again (isNext false), then ask the server for its page 1. The
            // all-zero UUID that loadFolder substitutes for the root names is mapped back to
            // "file_root" so the cache lookup uses the root key.
            backButton.setOnClickListener(v -> {
                if (getDepth() > 0 && controller != null) {
                    UUID uuid = controller.popDirectory();
                    if (uuid != null) {
                        if ("00000000-0000-0000-0000-000000000000".equals(uuid.toString())) {
                            loadFolder("file_root", false);
                        } else {
                            loadFolder(uuid.toString(), false);
                        }
                        controller.fetchFolderPage(uuid, 1, null,
                                null, null);
                    }
                }
            });
        }
        if (exitButton != null) {
            // Leaving reports canTransfer false but still passes selectedUuids, so the caller
            // learns about folders created before cancelling.
            exitButton.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onConfirm(false, null, null, null, selectedUuids);
                }
                dismissDialog();
            });
        }
        if (newFolderButton != null) {
            newFolderButton.setOnClickListener(v ->
                    showNewFolderDialog(true));
        }
        if (confirmButton != null) {
            // In upload mode (copyMode null) any folder is accepted. For copy or cut the
            // destination must differ from the origin: two UUIDs must not be equal, both null is
            // rejected, and when only one is null the other must not be the all-zero root UUID.
            // Example: origin is the root UUID and the current UUID is null, so the move is
            // rejected and cut_fail is shown.
            confirmButton.setOnClickListener(v -> {
                boolean isValid = true;
                UUID selectUUID = controller.getCurrentUuid();
                if (copyMode != null && callback != null) {
                    UUID originUUID = callback.getOriginUuid();
                    if (originUUID != null && selectUUID != null) {
                        isValid = !selectUUID.toString().equals(originUUID.toString());
                    } else if (originUUID == null && selectUUID == null) {
                        isValid = false;
                    } else if (selectUUID == null) {
                        isValid = !"00000000-0000-0000-0000-000000000000".equals(originUUID.toString());
                    } else {
                        isValid = !"00000000-0000-0000-0000-000000000000".equals(selectUUID.toString());
                    }
                }
               if (isValid) {
                   if (callback != null) {
                       // The controller's folder stack goes to the caller along with the chosen
                       // UUID so it can follow the chosen path.
                       callback.onConfirm(true, selectUUID,
                               copyMode, controller.getFolderStack(),
                               selectedUuids);
                   }
                   dismissDialog();
               } else if (copyMode != null) {
                   showToastWithIcon(R.drawable.toast_wrong,
                           copyMode ? R.string.copy_fail : R.string.cut_fail);
               }
            });
        }
        if (refreshButton != null) {
            // Forces refreshable so a failed reload may show its error screen, then requests page
            // 1 again.
            refreshButton.setOnClickListener(v -> {
                refreshable = true;
                refreshList(false);
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> dismissNewFolderDialog());
        }
        if (editConfirmButton != null) {
            // Invalid input shows a toast and keeps the dialog open; only input that is non-empty
            // after trimming, a legal filename and at most 10 characters creates a folder and
            // closes it.
            editConfirmButton.setOnClickListener(v -> {
                String input = null;
                if (inputEdit != null) {
                    input = StringUtils.trimString(inputEdit.getText().toString());
                }
                if (input != null && !input.equalsIgnoreCase("")) {
                    if (!StringUtils.isLegalFilename(input)) {
                        showToast(R.string.illegal_filename_hint);
                    } else if (input.length() > 10) {
                        showToast(R.string.long_filename_hint);
                    } else {
                        if (controller != null) {
                            if (isSelfNewFolder) {
                                controller.createFolderInCurrent(input);
                            } else {
                                // When started from outside this dialog, the new folder goes under
                                // the top of the caller's UUID stack, and the path callback first
                                // receives a copy of that stack.
                                UUID uuid = null;
                                if (callback != null) {
                                    ArrayStack<UUID> stack = callback.getUuidStack();
                                    if (stack != null) {
                                        uuid = stack.peek();
                                    }
                                    if (pathCallback != null) {
                                        pathCallback.updatePath(AlarmDbUtil.copyStack(stack));
                                    }
                                }
                                controller.createFolderIn(uuid, input);
                            }
                        }
                        dismissNewFolderDialog();
                    }
                } else {
                    showToast(R.string.new_folder_name_empty_warning);
                }
            });
        }
        // Pull-to-refresh behaves like the refresh button.
        swipeRefresh.setOnRefreshListener(() -> {
            refreshable = true;
            refreshList(false);
        });
    }

    /**
     * Adding only happens when the list can scroll in either direction; if every row already fits,
     * no load-more footer is attached. Removing resets footerAttached so a later add can attach it
     * again.
     */
    private void updateFooter(boolean isAdd) {
        if (isAdd) {
            if (headerFooterWrapper != null && !footerAttached) {
                if (recyclerView != null && (recyclerView.canScrollVertically(-1)
                        || recyclerView.canScrollVertically(1))) {
                    headerFooterWrapper.addFooterView(footerView, loadMoreListener);
                    footerAttached = true;
                }
            }
        } else {
            if (footerAttached && headerFooterWrapper != null) {
                headerFooterWrapper.removeFooterViews();
                footerAttached = false;
            }
        }
    }

    /**
     * Hides the footer by collapsing it to 0x0 instead of detaching it, so it stays in the adapter
     * and footerAttached stays true.
     */
    private void setFooterVisible(boolean visible) {
        if (footerView != null) {
            ViewGroup.LayoutParams lyp = footerView.getLayoutParams();
            if (visible) {
                lyp.width = RecyclerView.LayoutParams.MATCH_PARENT;
                lyp.height = context.getResources().getDimensionPixelSize(R.dimen.dp_33);
            } else {
                lyp.width = 0;
                lyp.height = 0;
            }
            footerView.setLayoutParams(lyp);
        }
    }

    /**
     * Asks the controller for page 1; the result returns through onFolderList.
     */
    private void refreshList(boolean isInit) {
        if (controller != null) {
            controller.loadFolderPage(1);
        }
    }

    /**
     * Disabling changes clickability, background and text color together so the button looks
     * inactive; onStackChanged drives it.
     */
    private void setNewFolderEnabled(boolean enabled) {
        if (newFolderButton != null) {
            newFolderButton.setClickable(enabled);
            newFolderButton.setBackgroundResource(enabled
                    ? R.drawable.background_rectangle_10_stroke_ff337aff_1 : R.drawable.background_ffdfe0e5_rectangle_10);
            newFolderButton.setTextColor(context.getResources()
                    .getColor(enabled ? R.color.blue_ff337aff : R.color.gray_ffbcbfcd));
        }
    }

    /**
     * Each case shows one of: the list, the empty-folder view, the network error view, or the 404
     * view. Code -200 also reports onAuthError before showing the same 404 layout that the default
     * case uses.
     */
    private void showStatus(int code) {
        switch (code) {
            // folder has items
            case -3:
                recyclerView.setVisibility(View.VISIBLE);
                exceptionContainer.setVisibility(View.GONE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFolderContainer.setVisibility(View.INVISIBLE);
                break;
            // empty folder
            case -2:
                recyclerView.setVisibility(View.INVISIBLE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFolderContainer.setVisibility(View.VISIBLE);
                break;
            // network error
            case -500:
                recyclerView.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.VISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFolderContainer.setVisibility(View.INVISIBLE);
                break;
            case -200:
                if (callback != null) {
                    callback.onAuthError();
                }
                recyclerView.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.VISIBLE);
                emptyFolderContainer.setVisibility(View.INVISIBLE);
                break;
            default:
                recyclerView.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.VISIBLE);
                emptyFolderContainer.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void updateTitle(String currentUUID) {
        // Root is decided by stack depth, not by currentUUID, so the back button hides exactly
        // when the stack holds at most one entry.
        boolean isRoot = getDepth() <= 0;
        if (backButton != null) {
            backButton.setVisibility(isRoot ? View.INVISIBLE : View.VISIBLE);
        }
        if (titleView != null) {
            String text = context.getString(copyMode == null
                    ? R.string.upload_to : (copyMode ? R.string.copy_to : R.string.cut_to));
            String folderName = "";
            if (isRoot) {
                if (context != null) {
                    folderName = context.getString(R.string.left_quotation_mark)
                            + context.getString(R.string.my_space)
                            + context.getString(R.string.right_quotation_mark);
                }
            } else {
                // Folder names come from the UUID-to-title map that onItemClick and
                // onFolderCreated fill; a UUID missing from it leaves only the prefix, for example
                // "Copy to" with no name.
                Map<String, String> uuidTitleMap = AlarmDbUtil.getUuidTitleMap();
                if (context != null && uuidTitleMap != null
                        && uuidTitleMap.containsKey(currentUUID)) {
                    folderName = context.getString(R.string.left_quotation_mark)
                            + uuidTitleMap.get(currentUUID)
                            + context.getString(R.string.right_quotation_mark);
                }
            }
            text += folderName;
            titleView.setText(text);
        }
    }

    /**
     * Copy and cut clicks are logged before the showing check, so a call while the dialog is
     * already open is still counted.
     */
    public void show(Boolean copy) {
        if (copy != null) {
            LogUpHelper.onEvent(context,copy ? "file.click.copy" : "file.click.move");
        }
        if (bottomDialog == null || bottomDialog.isShowing()) {
            return;
        }
        if (fileAdapter != null && headerFooterWrapper != null) {
            // The previous list is cleared first so an old folder's contents don't flash before
            // the new load.
            fileAdapter.setData(new ArrayList<>(),
                    false);
            headerFooterWrapper.notifyDataSetChanged();
        }
        copyMode = copy;
        if (controller != null) {
            ArrayStack<UUID> parentUUIDStack = null;
            if (callback != null) {
                parentUUIDStack = callback.getUuidStack();
            }
            // The controller stack is rebuilt from the caller's UUID stack so the dialog opens at
            // the caller's current folder.
            controller.restoreStack(parentUUIDStack);
            UUID currentUUID = controller.getCurrentUuid();
            updateTitle(currentUUID == null ? "" : currentUUID.toString());
        }
        boolean canTransfer = false;
        int selectedCount = -1;
        if (callback != null) {
            selectedCount = callback.getSelectedCount();
        }
        // Upload can always open; copy and cut need at least one selected item, otherwise the
        // dialog is not shown at all.
        canTransfer = copyMode == null || selectedCount >= 1;
        if (canTransfer && hintView != null && hintContainer != null) {
            if (selectedCount >= 1) {
                // Example: 3 selected items give part 1, then "3", then the plural part 2; exactly
                // 1 uses the singular part.
                String hint = context.getString(R.string.choose_file_part_1) + selectedCount
                        + context.getString(selectedCount > 1
                        ? R.string.choose_file_part_2_plural : R.string.choose_file_part_2_singular);
                hintView.setText(hint);
                hintContainer.setVisibility(View.VISIBLE);
            } else {
                hintContainer.setVisibility(View.GONE);
            }
        }
        if (canTransfer) {
            bottomDialog.show();
            Window window = bottomDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                // The window spans the full width and the screen height minus the status bar,
                // clamped at 0.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(DisplayHelper.getScreenHeight(context)
                                - DisplayHelper.getStatusBarHeight(context), 0));
            }
            if (controller != null) {
                UUID uuid = controller.getCurrentUuid();
                // The current folder, or "file_root" at the top level, is pushed onto the stack
                // (isNext true), its cached list is shown, and then page 1 is requested from the
                // server.
                loadFolder(getDepth() > 0 && uuid != null ? uuid.toString() : "file_root", true);
                refreshList(true);
            }
        }
    }

    public void dismissDialog() {
        if (bottomDialog == null || !bottomDialog.isShowing()) {
            return;
        }
        bottomDialog.dismiss();
        if (controller != null) {
            // Clearing the stack lets the next show start from the caller's stack rather than
            // where this session ended.
            controller.clearStack();
        }
    }

    public void showNewFolderDialog(boolean isSelfNewFolder) {
        if (newFolderDialog == null || newFolderDialog.isShowing()) {
            return;
        }
        // Old input is cleared, and the caller's choice is stored for the creation handler and
        // onFolderCreated to read.
        inputEdit.setText("");
        this.isSelfNewFolder = isSelfNewFolder;
        newFolderDialog.show();
        Window window = newFolderDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            // Fixed width of 259dp with height following the content.
            window.setLayout(context.getResources()
                    .getDimensionPixelSize(R.dimen.dp_259), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void dismissNewFolderDialog() {
        if (newFolderDialog == null || !newFolderDialog.isShowing()) {
            return;
        }
        newFolderDialog.dismiss();
    }

    /**
     * Shows a folder from the controller's cache only; the server fetch is started separately by
     * the caller. isNext pushes the folder onto the stack when navigating into it.
     */
    public void loadFolder(String currentUUID, boolean isNext) {
        resultReceived = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (controller != null) {
            List<CustomizeFile> folders = controller.listCustomizeFiles(currentUUID);
            // With no cache, a later error from the server is allowed to show its status screen.
            refreshable = folders == null;
            // The root and category names all collapse to the all-zero UUID, so they share one
            // stack entry and title.
            if ("file_root".equals(currentUUID)
                    || "file_image".equals(currentUUID)
                    || "file_video".equals(currentUUID)
                    || "file_document".equals(currentUUID)
                    || "file_other".equals(currentUUID)) {
                currentUUID = "00000000-0000-0000-0000-000000000000";
            }
            if (isNext) {
                controller.pushDirectory(currentUUID);
            }
            List<CustomizeFile> resultFolders = null;
            if (folders != null) {
                resultFolders = new ArrayList<>();
                for (CustomizeFile file : folders) {
                    // Only entries whose mime is "folder" are kept, because only folders can be
                    // destinations.
                    if (file != null && "folder".equals(file.getMime())) {
                        resultFolders.add(file);
                    }
                }
            }
            // isLocal true leaves currentPage unchanged; a null cache gives an empty list but
            // leaves the status screen as it was.
            updateFileList(currentUUID, resultFolders, true);
        }
    }

    /**
     * Merges one server page, keeps fetching until the list can scroll, then sets the footer to
     * loading or end-of-list.
     */
    private void handlePageResult(PageInfo pageInfo, String currentUUID, List<CustomizeFile> resultFolders) {
        Integer pageNum = pageInfo.getPage();
        Integer count = pageInfo.getTotal();
        if (count != null) {
            // The reported total is treated as a page count and compared against currentPage.
            totalPages = count;
        }
        // Pages after the first are appended only while the controller is at root; any other reply
        // replaces the list and resets currentPage to 1.
        if (pageNum != null && pageNum > 1 && controller.isAtRoot()) {
            appendPage(resultFolders, pageInfo);
        } else {
            updateFileList(currentUUID, resultFolders, false);
        }
        if (totalPages > 1) {
            Integer pageSize = pageInfo.getPageSize();
            if (pageSize != null) {
                int pageCount = Math.max(pageSize <= 0
                        ? resultFolders.size() : pageSize, 1);
                // Requests the next page while the list is too short to fill the screen. Example:
                // maxItemsPerPage 10, page 1 of 3 brings 8 rows, so page 2 is requested at once.
                if (customizeFiles != null && customizeFiles.size() <= maxItemsPerPage
                        && currentPage < totalPages) {
                    if (controller != null) {
                        controller.loadFolderPage(currentPage + 1);
                    }
                }
            }
        }
        // On the last page the footer collapses if nothing scrolls, otherwise it shows the
        // end-of-list text; earlier pages show the loading spinner.
        if (currentPage == totalPages) {
            if (recyclerView != null && !recyclerView.canScrollVertically(-1)
                    && !recyclerView.canScrollVertically(1)) {
                setFooterVisible(false);
            } else if (footerView != null) {
                setFooterVisible(true);
                footerView.setFooterText(context.getString(R.string.home_bottom_flag));
            }
        } else {
            setFooterVisible(true);
            footerView.showLoading();
        }
    }

    /**
     * Removes the footer before swapping data; onFolderList attaches it again after layout if the
     * list scrolls.
     */
    private void updateFileList(String currentUUID, List<CustomizeFile> customizeFileList, boolean isLocal) {
        updateFooter(false);
        if (customizeFileList != null) {
            if (!isLocal) {
                currentPage = 1;
            }
            // The status screen changes only for a real list: empty shows the empty-folder view,
            // non-empty shows the list.
            showStatus(customizeFileList.size() <= 0
                    ? -2 : -3);
        }
        if (customizeFileList == null) {
            customizeFileList = new ArrayList<>();
        }
        // Kept as the backing list so appendPage and onItemClick index the same rows the adapter
        // was given.
        customizeFiles = customizeFileList;
        if (fileAdapter != null && headerFooterWrapper != null) {
            fileAdapter.setData(customizeFileList,
                    false);
            headerFooterWrapper.notifyDataSetChanged();
        }
        updateTitle(currentUUID);
    }

    /**
     * Adds only rows whose id is not already shown. Example: shown ids a, b and an incoming page
     * b, c add only c. currentPage takes the maximum, so a late earlier page does not move it
     * back.
     */
    private void appendPage(List<CustomizeFile> customizeFileList, PageInfo pageInfo) {
        if (pageInfo != null && pageInfo.getPage() != null) {
            currentPage = Math.max(currentPage, pageInfo.getPage());
            List<String> currentIds = new ArrayList<>();
            if (customizeFiles != null) {
                for (CustomizeFile file : customizeFiles) {
                    if (file != null) {
                        currentIds.add(file.getId());
                    }
                }
                if (customizeFileList != null) {
                    for (CustomizeFile file : customizeFileList) {
                        if (file != null && !currentIds.contains(file.getId())) {
                            customizeFiles.add(file);
                        }
                    }
                }
                if (fileAdapter != null && headerFooterWrapper != null) {
                    fileAdapter.setData(customizeFiles, fileAdapter.getData().size() > 0);
                    headerFooterWrapper.notifyDataSetChanged();
                }
                showStatus(customizeFiles.size() <= 0
                        ? -2 : -3);
            }
        }
    }

    // 当前路径层序,从0开始.返回-1,代表路径为空
    private int getDepth() {
        // With no controller the stack size counts as 0, giving depth -1 like an empty path.
        int depth = controller == null ? 0 : controller.getStackSize();
        return depth - 1;
    }

    // 显示toast提示
    public void showToast(@StringRes int resId) {
        if (toastManager != null) {
            toastManager.showToast(resId);
        }
    }

    // 显示toast提示
    public void showToastWithIcon(@DrawableRes int iconResId, @StringRes int resId) {
        if (toastManager != null) {
            toastManager.showImageTextToast(iconResId, resId);
        }
    }

    /**
     * The pushed callback becomes active at once; popCallback restores the previous one.
     */
    public void pushCallback(FolderSelectCallback callback) {
        this.callback = callback;
        callbackStack.push(callback);
    }

    /**
     * Pops the top entry; the callback becomes the one pushed before it. An empty stack leaves no
     * callback.
     */
    public void popCallback() {
        if (callbackStack.empty()) {
            this.callback = null;
        } else {
            callbackStack.pop();
            this.callback = callbackStack.empty() ? null : callbackStack.peek();
        }
    }

    /**
     * The pushed path callback becomes active at once; popPathCallback restores the previous one.
     */
    public void pushPathCallback(FolderPathCallback callback) {
        this.pathCallback = callback;
        pathCallbackStack.push(callback);
    }

    /**
     * Pops the top entry; the path callback becomes the one pushed before it. An empty stack leaves
     * none.
     */
    public void popPathCallback() {
        if (pathCallbackStack.empty()) {
            this.pathCallback = null;
        } else {
            pathCallbackStack.pop();
            this.pathCallback = pathCallbackStack.empty() ? null : pathCallbackStack.peek();
        }
    }

    /**
     * Called by the wrapper when the footer is reached; it does nothing before the current
     * folder's first reply or once the last page is loaded, and otherwise requests currentPage +
     * 1.
     */
    private HeaderFooterWrapper.OnLoadMoreListener loadMoreListener = new HeaderFooterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!resultReceived) {
                return;
            } else if (controller == null || currentPage >= totalPages) {
                return;
            }
            controller.loadFolderPage(currentPage + 1);
        }
    };

    @Override
    public void onFolderList(Integer code, String currentUUID, List<CustomizeFile> customizeFiles, PageInfo pageInfo) {
        if (viewHandler != null) {
            // All work runs in a posted Runnable, so the views are only touched on ViewHandler's
            // thread.
            viewHandler.post(() -> {
                swipeRefresh.setRefreshing(false);
                if (currentUUID != null || customizeFiles != null) {
                    UUID uuid = controller.getCurrentUuid();
                    // Replies are accepted only for the controller's current folder; a reply for a
                    // folder the user already left is logged and dropped, and resultReceived stays
                    // false.
                    if (uuid != null && uuid.toString().equals(currentUUID)) {
                        resultReceived = true;
                        if (customizeFiles == null) {
                            if (refreshable) {
                                showStatus(code);
                            }
                        } else if (pageInfo != null) {
                            handlePageResult(pageInfo, currentUUID,
                                    customizeFiles);
                        } else {
                            // A reply without paging info counts as a single page and replaces the
                            // list.
                            totalPages = 1;
                            updateFileList(currentUUID, customizeFiles, false);
                        }
                    } else {
                        LogUtil.debug(TAG, "result expired");
                    }
                } else {
                    // A reply with neither folder nor list still ends the wait and can only show a
                    // status screen.
                    resultReceived = true;
                    if (refreshable) {
                        showStatus(code);
                    }
                }
                // The footer is offered after every reply, but updateFooter attaches it only when
                // the list scrolls and it is not already attached.
                updateFooter(true);
            });
        }
    }

    @Override
    public void onFolderCreated(Integer errorCode, boolean isOk, String currentUUID,
                                String name, String uuid) {
        if (viewHandler != null) {
            viewHandler.post(() -> {
                if (isOk) {
                    toastManager.showImageTextToast(R.drawable.toast_right,
                            R.string.create_folder_success);
                    // Created from this dialog: the new folder's name is recorded for the title,
                    // the view navigates into it and fetches its page 1, and the parent folder
                    // UUID is added to selectedUuids. A UUID string that fails to parse skips the
                    // navigation.
                    if (isSelfNewFolder) {
                        if (uuid != null) {
                            AlarmDbUtil.putUuidTitle(uuid,
                                    name);
                            UUID folderUUID = null;
                            try {
                                folderUUID = UUID.fromString(uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (folderUUID != null) {
                                loadFolder(uuid, true);
                                controller.fetchFolderPage(folderUUID, 1, null, null,
                                        null);
                            }
                        }
                        if (selectedUuids == null) {
                            selectedUuids = new ArrayList<>();
                        }
                        UUID uuidNew = null;
                        if (currentUUID != null) {
                            try {
                                uuidNew = UUID.fromString(currentUUID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (uuidNew != null) {
                            selectedUuids.add(uuidNew);
                        }
                    } else if (callback != null) {
                        // Created for the caller: a missing parent counts as the all-zero root
                        // UUID. Without a new UUID only the parent is reported; with one, the path
                        // callback gets parent, name and new UUID.
                        UUID parentUUID = null;
                        if (currentUUID != null) {
                            parentUUID = UUID.fromString(currentUUID);
                        }
                        if (parentUUID == null) {
                            parentUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
                        }
                        if (uuid == null) {
                            callback.onFolderCreated(parentUUID);
                        } else if (pathCallback != null) {
                            pathCallback.addFolderToPath(parentUUID, name,
                                    uuid);
                        }
                    }
                } else {
                    toastManager.showImageTextToast(R.drawable.toast_wrong,
                            (errorCode != null && errorCode == 1013) ?
                                    R.string.duplicate_folder_failed : R.string.create_folder_failed);
                    if (errorCode != null && errorCode == -200 && this.callback != null) {
                        this.callback.onAuthError();
                    }
                }
            });
        }
    }

    @Override
    public void onStackChanged(int size) {
        if (viewHandler != null) {
            try {
                // New folders are allowed only while the stack holds fewer than 5 entries; at size
                // 5 the button turns gray and unclickable.
                viewHandler.post(() -> setNewFolderEnabled(size < 5));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isEnable) {
        // A position outside the current backing list, for example a footer row, is ignored.
        if (fileAdapter == null || position < 0 || customizeFiles.size() <= position) {
            return;
        }
        CustomizeFile file = customizeFiles.get(position);
        if (file == null) {
            return;
        }
        String titleContent = file.getName();
        String uuid = file.getId();
        if (uuid != null) {
            // The name is saved under its UUID so updateTitle can show it once the folder is
            // entered; then the view pushes the folder, shows its cache and fetches page 1.
            AlarmDbUtil.putUuidTitle(uuid, titleContent);
            UUID folderUUID = null;
            try {
                folderUUID = UUID.fromString(uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (folderUUID != null) {
                loadFolder(folderUUID.toString(), true);
                controller.fetchFolderPage(folderUUID, 1, null, null,
                        null);
            }
        }
    }

    /**
     * Every controller callback reaches the views as a Runnable posted here; the handler holds the
     * view only through a WeakReference.
     */
    static class ViewHandler extends Handler {
        private WeakReference<FolderListView> viewRef;

        public ViewHandler(FolderListView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FolderListView view = viewRef.get();
            if (view == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Implemented by the screen that opened the dialog; it provides the starting path, origin and
     * selection count and receives the result.
     */
    public interface FolderSelectCallback {
        /**
         * canTransfer is true from the confirm button and false from the exit button; stack is the
         * controller's folder stack at confirm and null on exit.
         */
        void onConfirm(boolean canTransfer, UUID selectUUID, Boolean copyMode,
                       ArrayStack<UUID> stack, List<UUID> selectedUuids);

        void onFolderCreated(UUID parentUUID);

        /**
         * Read by show to rebuild the controller stack, and by the name dialog to pick the parent
         * when creation was not started from this dialog.
         */
        ArrayStack<UUID> getUuidStack();

        UUID getOriginUuid();

        int getSelectedCount();

        void onAuthError();
    }

    /**
     * Keeps an outside path view in step with folders created for the caller: updatePath receives
     * a copy of the UUID stack before creation, and addFolderToPath receives the result after it.
     */
    public interface FolderPathCallback {
        void updatePath(ArrayStack<UUID> stack);

        void addFolderToPath(UUID parentUUID, String path, String uuid);
    }
}
