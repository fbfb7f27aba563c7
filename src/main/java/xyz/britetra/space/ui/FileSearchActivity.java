/*
 * Provides a file search screen that can also browse into folders found by the search. A typed
 * query goes to the presenter, whose paged answers come back through onFileList. Opening a folder
 * hands navigation to the SelectDialog, whose UUID stack sets the depth, and that folder's pages
 * return through onSearchResult. Both callbacks post their work to the handler and then feed one
 * shared list, files, which FileAdapter renders. Selection is kept both as adapter positions and
 * as file ids in selectedIds, so it can be restored after a reload. The header switches between
 * the search input, the folder title and a selection bar, depending on the selection count and the
 * dialog depth.
 */
package xyz.britetra.space.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.BritetraSpaceService;
import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.files.FileAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.event.DeleteEvent;
import xyz.britetra.space.sync.ThumbnailManager;
import xyz.britetra.space.presenter.FileSearchPresenter;
import xyz.britetra.space.transmission.event.TransferSizeEvent;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.file.FileOpener;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.DisplayHelper;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.dialog.select.SelectDialog;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

/**
 * 文件搜索页面
 */
public class FileSearchActivity extends AbsActivity<FileSearchPresenter.FileSearchView, FileSearchPresenter>
        implements FileSearchPresenter.FileSearchView, FileAdapter.FileItemListener, SelectDialog.ItemListener,
        SelectDialog.FooterListener, View.OnClickListener {
    /**
     * Log tag for this class; used when a folder result arrives for a directory that is no longer
     * current.
     */
    private static final String TAG = FileSearchActivity.class.getSimpleName();

    private TextView titleView;
    private LinearLayout selectContainer;
    private Button cancelButton;
    private TextView fileSelectView;
    private Button selectButton;
    private LinearLayout searchContainer;
    private ImageButton backButton;
    private LinearLayout inputContainer;
    private ImageButton searchButton;
    private EditText searchInput;
    private ImageButton clearButton;
    private TextView resultView;
    private RecyclerView fileList;
    private LinearLayout fileEditContainer;
    private LinearLayout networkExceptionContainer;
    private Button refreshButton;
    private LinearLayout status404Container;
    private LinearLayout emptySearchContainer;
    private LinearLayout emptyFileContainer;
    private RelativeLayout exceptionContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Looked up in initData; hideKeyboard does nothing while it is null.
     */
    private InputMethodManager imm;
    private FileAdapter adapter;
    /**
     * The list currently shown. It is replaced by showFiles and showDirectoryFiles and grown in
     * place by the append methods, and adapter positions index into it.
     */
    private List<CustomizeFile> files;
    /**
     * Ids of the selected files. Null means no id-based selection is active, and the show and
     * append methods then call setData without selection. A non-null list is used to map the
     * selection back onto positions after new data arrives.
     */
    private List<String> selectedIds;
    /**
     * Holds new folder ids only for the length of one handleNewFolders call, then it is cleared
     * again.
     */
    private List<UUID> newFolderUuids;
    private SelectDialog selectDialog;
    /**
     * Created in initData and cleared in onDestroy. Every presenter callback checks it, so a
     * result that arrives after destruction is dropped.
     */
    private WeakHandler handler;

    /**
     * Highest page merged into files. showFiles resets it to 1, and the append methods raise it to
     * the page of each arriving response.
     */
    private int currentPage = 1;
    /**
     * Number of pages reported by the last paged response. Non-paged results set it back to 1.
     */
    private int totalPages = 1;
    /**
     * Lower bound for the directory auto-load threshold; initDialog may raise it to fit the
     * screen.
     */
    private int pageSize = 7;
    /**
     * False from loadDirectory until the next folder result arrives, which keeps the scroll
     * listener from asking for more pages in the meantime.
     */
    private boolean directoryLoaded = false;
    /**
     * When loadDirectory found a locally cached list, this is false, so a failed server reply does
     * not replace that list with an error pane.
     */
    private boolean needRefresh = true;

    /**
     * Serves scroll-driven paging only while a folder is open. Search results page on their own in
     * handlePageResult.
     */
    private final HeaderFooterWrapper.OnLoadMoreListener loadMoreListener;

    public FileSearchActivity() {
        loadMoreListener = new HeaderFooterWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (directoryLoaded) {
                    // Stops when the dialog is missing or the last page is already in. This
                    // matters because onScrolled fires many times while the list sits at its
                    // bottom edge.
                    if (selectDialog == null || currentPage >= totalPages) {
                        return;
                    }

                    selectDialog.loadPage(currentPage + 1);
                }
            }
        };
    }

    @Override
    public void initView() {
        // Must run first, because every findViewById below needs the inflated layout.
        setContentView(R.layout.activity_file_search);

        titleView = findViewById(R.id.title);
        selectContainer = findViewById(R.id.select_container);
        cancelButton = findViewById(R.id.cancel);
        fileSelectView = findViewById(R.id.file_select);
        selectButton = findViewById(R.id.select);
        searchContainer = findViewById(R.id.search_container);
        backButton = findViewById(R.id.back);
        inputContainer = findViewById(R.id.input_container);
        searchButton = findViewById(R.id.file_search);
        searchInput = findViewById(R.id.file_search_input);
        clearButton = findViewById(R.id.file_search_clear);
        resultView = findViewById(R.id.file_search_result);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_container);
        exceptionContainer = findViewById(R.id.exception_container);
        networkExceptionContainer = findViewById(R.id.network_exception_container);
        refreshButton = findViewById(R.id.refresh_now);
        status404Container = findViewById(R.id.status_404_container);
        emptySearchContainer = findViewById(R.id.empty_search_container);
        emptyFileContainer = findViewById(R.id.empty_file_container);
        fileList = findViewById(R.id.file_list);
        fileEditContainer = findViewById(R.id.file_edit_container);

        // Registered here and unregistered in onDestroy, so the @Subscribe methods receive events
        // only between those two calls.
        EventBusUtil.register(this);
    }

    @Override
    public void initData() {
        StatusBarUtil.setStatusBarColor(Color.WHITE, this);

        // The handler uses the looper of the thread that runs initData. Every posted callback
        // therefore touches the views on that thread.
        handler = new WeakHandler(this);
        // The adapter built in bindListeners wraps this list, so initData has to run before
        // bindListeners.
        files = new ArrayList<>();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void initDialog() {
        // Screen width minus the status bar height is the length that is split into item slots.
        int margin = DisplayHelper.getScreenWidth(this) - DisplayHelper.getStatusBarHeight(this);
        // Takes the ceiling of the slot count and never goes below the current pageSize. For
        // example, a width of 1008 px with a dp_80 dimension of 240 px gives ceil(4.2) = 5, so
        // pageSize stays 7. With a dimension of 100 px it gives ceil(10.08) = 11, so pageSize
        // becomes 11.
        pageSize = Math.max((int) Math.ceil(margin * 1.0 / getResources().getDimensionPixelSize(R.dimen.dp_80)), pageSize);
        // bindListeners and most navigation code read selectDialog, so initDialog must run before
        // them.
        selectDialog = new SelectDialog(this, null);
    }

    @Override
    public void bindListeners() {
        // Uses selectDialog and the files list, so it depends on initData and initDialog having
        // already run.
        selectDialog.setItemListener(this);
        selectDialog.setFooterListener(this);

        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        adapter = new FileAdapter(this, files, 2, false);
        adapter.setItemListener(this);
        fileList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        LineItemDecoration itemDecoration = new LineItemDecoration(RecyclerView.VERTICAL,
                Math.round(getResources().getDimension(R.dimen.dp_1)), getResources().getColor(R.color.white_fff7f7f9));
        fileList.addItemDecoration(itemDecoration);
        fileList.setAdapter(adapter);
        fileList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A direction of 1 asks whether the list can scroll further down. False means the
                // last row is visible, and only then is another page requested.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoreListener.onLoadMore();
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field holds text.
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME search action starts a query. Returning false lets the editor continue
            // its default handling for every action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                doSearch();
            }
            return false;
        });
        searchInput.requestFocus();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                // Pending thumbnail work is cancelled before the list reloads.
                ThumbnailManager.getInstance().cancelAll();

                // Set so that an error during this manual refresh is shown even over a cached
                // list.
                needRefresh = true;
                refreshList();
            });
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus. With no focused view it does nothing.
     */
    private void hideKeyboard() {
        if (imm != null) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Queries page 1 for non-empty text. Empty text clears the list locally, with no request, and
     * shows the empty-search state with a count of 0.
     */
    private void doSearch() {
        LogUpHelper.onEvent(this, "file.click.search");

        String condition = searchInput.getText().toString();
        if (condition.length() > 0) {
            if (presenter != null) {
                presenter.searchFiles(condition, 1);
            }
        } else {
            totalPages = 1;

            showFiles(new ArrayList<>(), 0);

            // No request is started on this path, so the refresh spinner is stopped here directly.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A negative count hides the label. Otherwise it reads as the label plus the count in
     * brackets: a count of 12 shows search_result, left_bracket, 12, right_bracket.
     */
    private void showResultCount(int count) {
        if (count < 0) {
            resultView.setText(R.string.search_result);
            resultView.setVisibility(View.GONE);
        } else {
            resultView.setVisibility(View.VISIBLE);
            String text = getString(R.string.search_result) + getString(R.string.left_bracket)
                    + count + getString(R.string.right_bracket);
            resultView.setText(text);
        }
    }

    /**
     * Sets which one of the list and the four exception panes is visible for a status code. Any
     * code not listed falls into the default branch, which looks the same as -200 except that it
     * does not start the token service.
     */
    private void showStatus(int status) {
        switch (status) {
            case -200:
                // Besides switching to the 404 pane, this case also starts the service with the
                // token action.
                startTokenService();

                fileList.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.VISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                break;
            // The list is made INVISIBLE rather than GONE here, so it keeps its layout space while
            // the empty-folder pane shows.
            case -2:
                // empty folder
                fileList.setVisibility(View.INVISIBLE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                emptyFileContainer.setVisibility(View.VISIBLE);
                break;
            case -4:
                // empty search result
                fileList.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.VISIBLE);
                showResultCount(0);
                break;
            // Hides the list and every pane and also hides the result label. showFiles uses this
            // when it is given a null list.
            case -5:
                fileList.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.INVISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                showResultCount(-1);
                break;
            case -500:
                fileList.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.VISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                break;
            // The normal case: the list is visible and all exception panes are hidden.
            case -3:
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.INVISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                exceptionContainer.setVisibility(View.GONE);
                fileList.setVisibility(View.VISIBLE);
                break;
            default:
                fileList.setVisibility(View.GONE);
                exceptionContainer.setVisibility(View.VISIBLE);
                networkExceptionContainer.setVisibility(View.INVISIBLE);
                status404Container.setVisibility(View.VISIBLE);
                emptyFileContainer.setVisibility(View.INVISIBLE);
                emptySearchContainer.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Sets the adapter's show type and also pushes it straight into every attached row of view
     * type 2. Rows already on screen change at once; others pick the type up when they bind.
     */
    private void updateSelectMode(int type) {
        if (adapter == null || fileList == null) {
            return;
        }

        adapter.setShowType(type);

        int count = fileList.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = fileList.getChildAt(i);
            if (child == null) {
                continue;
            }

            if (adapter.getItemViewType(fileList.getChildAdapterPosition(child)) == 2) {
                adapter.updateItemView(child, type);
            }
        }
    }

    /**
     * Replaces the list with a first page of search results. A null list means the search view was
     * reset: the selection bar is cleared and status -5 hides everything. An empty list shows the
     * empty-search pane.
     */
    private void showFiles(List<CustomizeFile> list, Integer total) {
        List<Integer> selectedList = null;
        if (list != null) {
            currentPage = 1;

            // Must be assigned before setDataWithSelection below, which reads the field and not
            // the parameter.
            this.files = list;
            if (adapter != null) {
                if (selectedIds == null) {
                    adapter.setData(list, false);
                } else {
                    selectedList = new ArrayList<>();
                    // Maps the ids in selectedIds to positions in the new list. Null files and
                    // null ids are skipped, and ids that are no longer present are simply not
                    // found.
                    for (int i = 0, l = list.size(); i < l; i++) {
                        CustomizeFile file = list.get(i);
                        if (file == null) {
                            continue;
                        }

                        String uuid = file.getId();
                        if (uuid == null) {
                            continue;
                        }

                        if (selectedIds.contains(uuid)) {
                            selectedList.add(i);
                        }
                    }

                    adapter.setDataWithSelection(files, selectedList);
                }
            }

            // Falls back to the list length when the server gave no total.
            showResultCount(total == null ? list.size() : total);

            if (selectedList == null) {
                showSelection(0, 0);
            } else {
                showSelection(selectedList.size(), list.size());
            }

            showStatus(list.size() <= 0 ? -4 : -3);
        } else {
            showSelection(0, 0);
            showStatus(-5);
        }
    }

    /**
     * Shows a folder listing. local is true for a cached list from loadDirectory, which keeps
     * currentPage; a server list resets it to 1. A null list leaves the status panes as they are
     * and shows an empty adapter.
     */
    private void showDirectoryFiles(String uuid, List<CustomizeFile> list, boolean local) {
        List<Integer> selectedList = null;
        if (list != null) {
            if (!local) {
                currentPage = 1;
            }
            showStatus(list.size() <= 0 ? -2 : -3);
        }

        if (list == null) {
            list = new ArrayList<>();
        }
        this.files = list;
        if (adapter != null) {
            if (selectedIds == null) {
                adapter.setData(list, false);
            } else {
                selectedList = new ArrayList<>();
                for (int i = 0, l = list.size(); i < l; i++) {
                    CustomizeFile file = list.get(i);
                    if (file == null) {
                        continue;
                    }

                    String fileUuid = file.getId();
                    if (fileUuid == null) {
                        continue;
                    }

                    if (selectedIds.contains(fileUuid)) {
                        selectedList.add(i);
                    }
                }

                adapter.setDataWithSelection(files, selectedList);
            }
        }

        // The title comes from the map that onItemClick fills when a folder is opened. An unknown
        // id shows an empty title.
        String title = getTitleByUuid(uuid);
        if (selectedList == null) {
            showTitle(title == null ? "" : title);
        } else {
            updateSelectionView(selectedList.size(), list.size(), title == null ? "" : title);
        }
    }

    /**
     * Merges a later search page into files in place. It does nothing without a page number, and
     * it does not check for duplicates.
     */
    private void appendPage(List<CustomizeFile> list, PageInfo pageInfo, Integer total) {
        if (pageInfo == null || pageInfo.getPage() == null) {
            return;
        }

        List<Integer> selectedList = null;

        // max keeps currentPage from going back if pages come in out of order.
        currentPage = Math.max(currentPage, pageInfo.getPage());

        if (files != null) {
            if (list != null) {
                files.addAll(list);
            }
            if (adapter != null) {
                if (selectedIds == null) {
                    adapter.setData(files, false);
                } else {
                    selectedList = new ArrayList<>();
                    for (int i = 0, l = files.size(); i < l; i++) {
                        CustomizeFile file = files.get(i);
                        if (file == null) {
                            continue;
                        }

                        String uuid = file.getId();
                        if (uuid == null) {
                            continue;
                        }

                        if (selectedIds.contains(uuid)) {
                            selectedList.add(i);
                        }
                    }

                    adapter.setDataWithSelection(files, selectedList);
                }
            }

            // The count shown is the server total when there is one; otherwise it is the number of
            // rows loaded so far.
            showResultCount(total == null ? files.size() : total);
        }

        if (selectedList == null) {
            if (adapter != null && files != null) {
                // With no id selection active, the selection bar uses the adapter's own position
                // count.
                showSelection(adapter.getSelectedPositions().size(), files.size());
            }
        } else {
            showSelection(selectedList.size(), files.size());
        }
    }

    /**
     * Like appendPage for folder listings, but it drops any incoming file whose id is already in
     * files. Only ids present before this call are checked, and it does not update the result
     * label.
     */
    private void appendUniquePage(List<CustomizeFile> list, PageInfo pageInfo) {
        if (pageInfo == null || pageInfo.getPage() == null) {
            return;
        }

        List<Integer> selectedList = null;

        currentPage = Math.max(currentPage, pageInfo.getPage());

        List<String> uuidList = new ArrayList<>();

        if (files != null) {
            for (CustomizeFile file : files) {
                if (file != null) {
                    uuidList.add(file.getId());
                }
            }

            if (list != null) {
                for (CustomizeFile file : list) {
                    if (file == null) {
                        continue;
                    }
                    if (uuidList.contains(file.getId())) {
                        continue;
                    }

                    files.add(file);
                }
            }

            if (adapter != null) {
                if (selectedIds == null) {
                    adapter.setData(files, false);
                } else {
                    selectedList = new ArrayList<>();
                    for (int i = 0, l = files.size(); i < l; i++) {
                        CustomizeFile file = files.get(i);
                        if (file == null) {
                            continue;
                        }

                        String uuid = file.getId();
                        if (uuid == null) {
                            continue;
                        }

                        if (selectedIds.contains(uuid)) {
                            selectedList.add(i);
                        }
                    }

                    adapter.setDataWithSelection(files, selectedList);
                }
            }
        }

        if (selectedList == null) {
            if (adapter != null && files != null) {
                showSelection(adapter.getSelectedPositions().size(), files.size());
            }
        } else {
            showSelection(selectedList.size(), files.size());
        }
    }

    /**
     * Stack size minus one. A negative value means no folder is open and the screen is in search
     * mode; 0 means one folder level is open.
     */
    private int getDepth() {
        int stackSize = selectDialog == null ? 0 : selectDialog.getStackSize();
        return stackSize - 1;
    }

    /**
     * A positive count shows the selected count in the dialog; a count of 0 dismisses it.
     */
    private void updateSelectionDialog(int count) {
        if (selectDialog != null) {
            if (count > 0) {
                selectDialog.showSelected(count);
            } else {
                selectDialog.dismiss();
            }
        }
    }

    /**
     * If fewer rows are selected than exist, every file id is added and select mode 2 is turned
     * on. Otherwise selectedIds is dropped and mode 0 returns. Ids already in selectedIds are
     * added again, but the list is only tested with contains, so the repeats do not change
     * results.
     */
    private void toggleSelectAll() {
        if (adapter != null && files != null) {
            int selectedCount = adapter.getSelectedPositions().size();
            int totalCount = files.size();
            if (selectedCount < totalCount) {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<>();
                }

                for (CustomizeFile file : files) {
                    if (file != null) {
                        selectedIds.add(file.getId());
                    }
                }

                updateSelectMode(2);

                adapter.setShowType(2);

                showSelection(totalCount, totalCount);
            } else {
                if (selectedIds != null) {
                    selectedIds.clear();
                    selectedIds = null;
                }

                updateSelectMode(0);

                adapter.setShowType(0);

                showSelectCount(0);
            }
        }
    }

    /**
     * Reloads the list when any of the given folder ids equals the dialog's current directory.
     * With no current UUID, the comparison is against the fixed all-zero string. At most one
     * refresh happens, because the loop breaks after the first match.
     */
    private void handleNewFolders(List<UUID> uuids) {
        if (selectDialog != null && uuids != null) {
            UUID uuid = selectDialog.getCurrentUuid();
            String currentUuid = "00000000-0000-0000-0000-000000000000";
            if (uuid != null) {
                currentUuid = uuid.toString();
            }
            for (UUID folderUuid : uuids) {
                if (folderUuid != null && folderUuid.toString().equals(currentUuid)) {
                    refreshList();
                    break;
                }
            }
        }
    }

    private String getTitleByUuid(String uuid) {
        String title = null;
        Map<String, String> uuidMap = AlarmDbUtil.getUuidTitleMap();
        if (uuid != null && uuidMap != null && uuidMap.containsKey(uuid)) {
            title = uuidMap.get(uuid);
        }
        return title;
    }

    /**
     * Passing selectedCount + 1 as the total makes selected below total, so the button always
     * shows select_all.
     */
    private void showSelectCount(int selectedCount) {
        showSelection(selectedCount, selectedCount + 1);
    }

    /**
     * With a selection of 0 the selection bar hides and, at depth 0 or more, the title view shows
     * the given title.
     */
    private void showTitle(String title) {
        updateSelectionView(0, 1, title);
    }

    private void showSelection(int selectedCount, int totalCount) {
        updateSelectionView(selectedCount, totalCount, null);
    }

    /**
     * The header layout follows from selectedCount and depth. With a selection, the selection bar
     * replaces the search row. Without one, depth < 0 shows the input and depth >= 0 shows the
     * title. A null title keeps the text already shown.
     */
    private void updateSelectionView(int selectedCount, int totalCount, String title) {
        int fileDepth = getDepth();
        searchContainer.setVisibility(selectedCount > 0 ? View.GONE : View.VISIBLE);
        inputContainer.setVisibility(selectedCount <= 0 && fileDepth < 0 ? View.VISIBLE : View.INVISIBLE);
        titleView.setVisibility(selectedCount <= 0 && fileDepth >= 0 ? View.VISIBLE : View.GONE);
        if (title != null) {
            titleView.setText(title);
        }
        selectContainer.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
        if (fileSelectView != null) {
            fileSelectView.setText("已选择" + selectedCount + "个文件");
        }
        if (selectButton != null) {
            // The button reads select_none once every row is selected; otherwise it reads
            // select_all.
            selectButton.setText(selectedCount >= totalCount ? R.string.select_none : R.string.select_all);
        }

        updateSelectionDialog(selectedCount);
    }

    private ArrayStack<UUID> getUuidStack() {
        ArrayStack<UUID> uuids = null;
        if (selectDialog != null) {
            uuids = selectDialog.getUuidStack();
        }

        return uuids;
    }

    /**
     * Returns a file only when exactly one row is selected; otherwise it returns null.
     */
    private CustomizeFile getSingleSelectedFile() {
        CustomizeFile file = null;
        List<CustomizeFile> selectedFiles = getSelectedFiles();
        if (selectedFiles != null && selectedFiles.size() == 1) {
            file = selectedFiles.get(0);
        }
        return file;
    }

    /**
     * Handles paged search results. Page 1 or no page replaces the list; a higher page is
     * appended. While currentPage < totalPages it asks for the next page right away, so for a
     * total of 3 pages it asks for page 2 after page 1 and page 3 after page 2, then stops.
     */
    private void handlePageResult(PageInfo pageInfo, List<CustomizeFile> list, Integer total) {
        Integer page = pageInfo.getPage();
        Integer size = pageInfo.getTotal();
        if (size != null) {
            // The total field of PageInfo is stored here as the page count.
            totalPages = size;
        }
        if (page != null && page > 1) {
            appendPage(list, pageInfo, total);
        } else {
            showFiles(list, total);
        }

        if (totalPages > 1) {
            Integer itemCount = pageInfo.getPageSize();
            if (itemCount != null) {
                int count = itemCount > 0 ? itemCount : list.size();
                count = Math.max(count, 1);
                if (presenter != null && currentPage < totalPages) {
                    presenter.searchFiles(searchInput.getText().toString(), currentPage + 1);
                }
            }
        }
    }

    /**
     * Handles paged folder results. A later page is appended only when the dialog allows it;
     * otherwise it replaces the list.
     */
    private void handleDirPageResult(PageInfo pageInfo, String uuid, List<CustomizeFile> list) {
        Integer page = pageInfo.getPage();
        Integer size = pageInfo.getTotal();
        if (size != null) {
            totalPages = size;
        }
        if (page != null && page > 1 && selectDialog.canAppend()) {
            appendUniquePage(list, pageInfo);
        } else {
            showDirectoryFiles(uuid, list, false);
        }

        if (totalPages > 1) {
            Integer itemCount = pageInfo.getPageSize();
            if (itemCount != null) {
                int count = itemCount > 0 ? itemCount : list.size();
                count = Math.max(count, 1);
                // Auto-loads while the rows loaded so far, taken as count times currentPage, still
                // fit in pageSize. With pageSize 7 and 3 rows per page: 3 ≤ 7 loads page 2, 6 ≤ 7
                // loads page 3, and 9 > 7 stops, leaving the rest to the scroll listener.
                if (selectDialog != null && count * currentPage <= pageSize && currentPage < totalPages) {
                    selectDialog.loadPage(currentPage + 1);
                }
            }
        }
    }

    public boolean isDialogShowing() {
        return selectDialog != null && selectDialog.isShowing();
    }

    /**
     * Forwards to the dialog when it exists; the download event handler calls it with a null path.
     */
    public void showFileInDialog(String path, boolean share) {
        if (selectDialog != null) {
            selectDialog.showFile(path, share);
        }
    }

    private void startTokenService() {
        Intent intent = new Intent(this, BritetraSpaceService.class);
        intent.setAction("xyz.britetra.space.action.TOKEN");
        startService(intent);
    }

    /**
     * Clears the id selection and shows any locally cached list for the folder straight away.
     * needRefresh stays true only when no cached list exists. The server reply comes later through
     * onSearchResult.
     */
    public void loadDirectory(String uuid, boolean selected) {
        directoryLoaded = false;

        if (selectedIds != null) {
            selectedIds.clear();
            selectedIds = null;
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (presenter != null) {
            // The cache lookup uses the id as it was passed in, before the category ids are
            // rewritten below.
            List<CustomizeFile> list = presenter.loadCustomizeFiles(uuid);
            needRefresh = list == null;

            // These category ids are rewritten to the fixed all-zero string before it is handed to
            // the dialog and used for the title lookup.
            if ("file_root".equals(uuid)
                    || "file_image".equals(uuid)
                    || "file_video".equals(uuid)
                    || "file_document".equals(uuid)
                    || "file_other".equals(uuid)) {
                uuid = "00000000-0000-0000-0000-000000000000";
            }

            // Only a forward navigation (selected true) moves the dialog's current directory.
            // handleBack passes false and sets the directory itself through openDirectory.
            if (selectDialog != null && selected) {
                selectDialog.setCurrentDirectory(uuid, true);
            }
            showDirectoryFiles(uuid, list, true);
        }
    }

    /**
     * Inside a folder it reloads page 1 through the dialog; in search mode it runs the query
     * again.
     */
    private void refreshList() {
        if (getDepth() >= 0) {
            if (selectDialog != null) {
                selectDialog.loadPage(1);
            }
        } else {
            doSearch();
        }
    }

    private void openFilePreview(CustomizeFile file) {
        FilePreviewActivity.start(this, file);
    }

    @Override
    public FileSearchPresenter createPresenter() {
        return new FileSearchPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUpHelper.onPageStart("file.searchHome");
    }

    @Override
    protected void onPause() {
        LogUpHelper.onPageEnd("file.searchHome");

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back behaviour only when handleBack did not consume the press.
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregister(this);

        if (handler != null) {
            // Drops posted result runnables so none runs after destruction. Setting the field to
            // null makes later presenter callbacks return early.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        ThumbnailManager.getInstance().cancelAll();

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeleteEvent event) {
        LogUtil.debug("dev", "receive DeleteEvent:" + event.id + "," + event.name);
        // Every delete event shows a success toast and then reloads the current view.
        showImageTextToast(R.drawable.toast_right, R.string.delete_success);

        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferSizeEvent event) {
        // Reacts only to download events, and only while the dialog is showing.
        if (event.type != FileApi.TRANSFER_DOWNLOAD || !isDialogShowing()) {
            return;
        }

        LogUtil.debug("receive TransferSizeEvent:" + event.id + ";size=" + event.size + ";type=" + event.type);
        showFileInDialog(null, false);

        TransferDatabase db = TransferDatabase.getInstance(this);
        TransferItem item = db.queryTransferItem(event.taskId, event.type);

        CustomizeFile file = getSingleSelectedFile();
        // The downloaded file is opened only if exactly one row is selected and its name matches
        // the transfer record. The path is the direct concatenation of localPath and fileName,
        // with no separator added.
        if (file != null && item.fileName.equals(file.getName())) {
            FileOpener.openFile(this, item.localPath + item.fileName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        LogUtil.debug("dev", "receive TransferStateEvent:" + event.state);
    }

    /**
     * Search callback. A null list shows the error status for the code it came with. A paged
     * result goes through handlePageResult; a non-paged one resets totalPages to 1.
     */
    @Override
    public void onFileList(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo, Integer total) {
        if (handler != null) {
            handler.post(() -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (list == null) {
                    showStatus(status);
                    return;
                }

                if (pageInfo != null) {
                    handlePageResult(pageInfo, list, total);
                } else {
                    totalPages = 1;
                    showFiles(list, total);
                }
            });
        }
    }

    /**
     * Called after a row tap, reading the selection back from the adapter. If rows are selected,
     * selectedIds is rebuilt from the positions. With no selection and enable true, a folder is
     * opened and any other file goes to preview.
     */
    @Override
    public void onItemClick(View v, int position, boolean enable) {
        if (adapter == null || files == null) {
            return;
        }

        List<Integer> selectedList = adapter.getSelectedPositions();
        int count = selectedList.size();
        showSelection(count, files.size());
        if (count > 0) {
            if (files != null) {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<>();
                } else {
                    selectedIds.clear();
                }

                for (int selectedPosition : selectedList) {
                    if (selectedPosition >= 0 && files.size() > selectedPosition) {
                        CustomizeFile file = files.get(selectedPosition);
                        if (file != null) {
                            selectedIds.add(file.getId());
                        }
                    }
                }
            }
        } else {
            if (selectedIds != null) {
                selectedIds.clear();
            }

            if (enable && presenter != null) {
                if (files != null && position >= 0 && files.size() > position) {
                    CustomizeFile file = files.get(position);
                    if (file != null) {
                        String mime = file.getMime();
                        // Folders are told apart by the mime value "folder", compared without
                        // regard to case.
                        if (mime != null && mime.equalsIgnoreCase("folder")) {
                            String title = file.getName();
                            String id = file.getId();
                            if (id != null) {
                                // Stores the folder name so getTitleByUuid can show it as the
                                // title later.
                                AlarmDbUtil.putUuidTitle(id, title);
                                UUID uuid = null;
                                try {
                                    // An id that cannot be parsed as a UUID is logged, and the tap
                                    // then does nothing.
                                    uuid = UUID.fromString(file.getId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (uuid != null) {
                                    inputContainer.setVisibility(View.INVISIBLE);
                                    showResultCount(-1);

                                    // The cached list is shown first, then openDirectory asks for
                                    // page 1 from the server.
                                    loadDirectory(uuid.toString(), true);

                                    selectDialog.openDirectory(uuid, 1, null, null);
                                }
                            }
                        } else {
                            openFilePreview(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes one step back. An active selection is cleared first. At depth 0 the screen returns to
     * the empty search view. Deeper, it moves to the parent folder. It returns false only in
     * search mode with nothing selected, so the caller can close the activity.
     */
    @Override
    public boolean handleBack() {
        if (adapter == null) {
            return false;
        }

        List<Integer> positions = adapter.getSelectedPositions();
        if (positions.size() > 0) {
            if (handler != null) {
                // The visual reset is posted to run later, while selectedIds is cleared right
                // away, before the method returns.
                handler.post(() -> {
                    updateSelectMode(0);
                    adapter.setShowType(0);
                    showSelectCount(0);
                });
            }

            if (selectedIds != null) {
                selectedIds.clear();
                selectedIds = null;
            }
            return true;
        } else {
            int fileDepth = getDepth();
            if (fileDepth >= 0) {
                if (fileDepth == 0) {
                    selectDialog.reset();
                    showFiles(null, null);
                    searchInput.setText("");
                    inputContainer.setVisibility(View.VISIBLE);
                } else {
                    UUID uuid = selectDialog.getParentUuid();
                    if (uuid != null) {
                        // The parent matching the fixed all-zero string is loaded as "file_root",
                        // so the cache lookup uses that key; loadDirectory then turns it back into
                        // the same string.
                        if ("00000000-0000-0000-0000-000000000000".equals(uuid.toString())) {
                            loadDirectory("file_root", false);
                        } else {
                            loadDirectory(uuid.toString(), false);
                        }

                        selectDialog.openDirectory(uuid, 1, null, null);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onServiceResult(boolean ok, String function) {
        if (ok && handler != null && function != null) {
            boolean needUpdate = false;
            // Only delete, modify and move results trigger a refresh, posted through the handler.
            // Failures and other functions are ignored.
            switch (function) {
                case "delete_file":
                    needUpdate = true;
                    break;
                case "modify_file":
                    needUpdate = true;
                    break;
                case "move_file":
                    needUpdate = true;
                    break;
            }
            if (needUpdate) {
                handler.post(this::refreshList);
            }
        }
    }

    /**
     * Returns a new list built from the adapter positions; positions outside files are skipped.
     */
    @Override
    public List<CustomizeFile> getSelectedFiles() {
        List<CustomizeFile> selectedList = new ArrayList<>();
        if (adapter != null && files != null) {
            List<Integer> selected = adapter.getSelectedPositions();
            for (int position : selected) {
                if (position >= 0 && files.size() > position) {
                    selectedList.add(files.get(position));
                }
            }
        }
        return selectedList;
    }

    /**
     * Replaces any earlier bottom view with this one at full size. Hiding uses INVISIBLE, so the
     * container keeps its space.
     */
    @Override
    public void setBottomView(View view, boolean visible) {
        if (fileEditContainer == null) {
            return;
        }

        fileEditContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fileEditContainer.addView(view, params);
        fileEditContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Folder callback. Results are dropped when their uuid is no longer the dialog's current
     * directory. An error status is shown only if needRefresh allows it, so a cached listing stays
     * visible.
     */
    @Override
    public void onSearchResult(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo) {
        if (handler != null) {
            handler.post(() -> {
                showResultCount(-1);

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // With neither a uuid nor a list, the load is marked done without the directory
                // check.
                if (uuid == null && list == null) {
                    directoryLoaded = true;
                    if (needRefresh) {
                        showStatus(status);
                    }
                } else {
                    UUID currentUuid = selectDialog.getCurrentUuid();
                    if (currentUuid == null || !currentUuid.toString().equals(uuid)) {
                        LogUtil.debug(TAG, "result expired");
                        return;
                    }

                    directoryLoaded = true;
                    if (list == null) {
                        if (needRefresh) {
                            showStatus(status);
                        }
                    } else {
                        if (pageInfo != null) {
                            handleDirPageResult(pageInfo, uuid, list);
                        } else {
                            totalPages = 1;
                            showDirectoryFiles(uuid, list, false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public ArrayStack<UUID> getSelectedUuids() {
        return AlarmDbUtil.copyStack(getUuidStack());
    }

    @Override
    public void onSelectResult(boolean ok, UUID uuid, Boolean copy, ArrayStack<UUID> uuidStack, List<UUID> uuids) {
        // The passed folder ids are checked once against the current directory, then cleared.
        newFolderUuids = uuids;
        if (newFolderUuids != null) {
            handleNewFolders(newFolderUuids);
            newFolderUuids = null;
        }

        if (ok) {
            // copy null means upload mode, where only the chosen UUID stack is stored. A non-null
            // value steps back one level through handleBack.
            if (copy == null) {
                AlarmDbUtil.setUploadUuidStack(uuidStack);
            } else {
                handleBack();
            }
        }
    }

    @Override
    public void onFolderCreated(UUID uuid) {
        if (uuid != null) {
            newFolderUuids = new ArrayList<>();
            newFolderUuids.add(uuid);
            handleNewFolders(newFolderUuids);
            newFolderUuids = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.cancel:
                handleBack();
                break;

            case R.id.select:
                toggleSelectAll();
                break;

            case R.id.back:
                // The toolbar back button closes the activity once handleBack has nothing left to
                // undo.
                if (!handleBack()) {
                    finish();
                }
                break;

            case R.id.file_search:
                hideKeyboard();
                doSearch();
                break;

            case R.id.file_search_clear:
                // Resets the dialog's navigation and shows the empty search view, the same steps
                // handleBack takes at depth 0.
                selectDialog.reset();
                showFiles(null, null);
                searchInput.setText("");
                inputContainer.setVisibility(View.VISIBLE);
                break;

            case R.id.refresh_now:
                // Forces an error status to show if this retry fails.
                needRefresh = true;

                refreshList();
                break;

            default:
                break;
        }
    }

    /**
     * Holds the activity only through a weak reference, so runnables waiting in the queue do not
     * keep it alive. handleMessage always hands the message to the base Handler whether or not the
     * activity is still alive; the class is used only for post.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<FileSearchActivity> activityRef;

        public WeakHandler(FileSearchActivity activity) {
            activityRef = new WeakReference<FileSearchActivity>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FileSearchActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }

            super.handleMessage(msg);
        }
    }
}
