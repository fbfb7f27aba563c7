package xyz.britetra.space.fragment.files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.adapter.files.FileAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.event.DeleteEvent;
import xyz.britetra.space.fragment.main.TabFileFragment;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.ui.FilePreviewActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.dialog.select.SelectDialog;
import xyz.britetra.space.view.rv.FooterView;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

/**
 * One page of the file tab: the box's files of the category in the "category" argument (all files
 * without it), page by page in the stored sort order. Folders open in place and back leaves them
 * again; a file opens in its preview. Selected files get SelectDialog's operations bar, which the tab shows in its edit
 * container; the tab is told of the page's selection and folder title.
 */
public class FileAllFragment extends Fragment implements FileAdapter.FileItemListener, SelectDialog.ItemListener,
        SelectDialog.FooterListener {
    private static final UUID ROOT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    private String category;
    private String sortPattern;
    private SelectDialog selectDialog;
    private FileAdapter adapter;
    private HeaderFooterWrapper wrapper;
    private FooterView footerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private List<CustomizeFile> files = new ArrayList<>();
    private int currentPage = 1;
    private int totalPages = 1;
    private boolean loading;
    private boolean allSelected;
    private int selectNumber;
    private ArrayStack<UUID> pendingStack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments() == null ? null : getArguments().getString("category");
        sortPattern = AlarmDbUtil.getFileSortPattern(requireContext());
        adapter = new FileAdapter(requireContext(), files, 2, false);
        adapter.setItemListener(this);
        selectDialog = new SelectDialog(requireContext(), null);
        selectDialog.setItemListener(this);
        selectDialog.setFooterListener(this);
        setFolderUuidStack(pendingStack);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_all_fragment, container, false);
        refreshLayout = rootView.findViewById(R.id.file_refresh);
        emptyView = rootView.findViewById(R.id.file_empty);
        RecyclerView recyclerView = rootView.findViewById(R.id.file_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new LineItemDecoration(RecyclerView.VERTICAL,
                getResources().getDimensionPixelSize(R.dimen.dp_1), getResources().getColor(R.color.white_fff5f6fa)));
        wrapper = new HeaderFooterWrapper(adapter);
        footerView = new FooterView(getContext());
        wrapper.addFooterView(footerView, () -> {
            if (!loading && currentPage < totalPages) {
                loading = true;
                selectDialog.loadPage(currentPage + 1);
            }
        });
        recyclerView.setAdapter(wrapper);
        refreshLayout.setOnRefreshListener(() -> refreshFiles(true));
        showFiles();
        return rootView;
    }

    /**
     * Only the page on screen is resumed; it makes itself the tab's current page (2100 all, 2200
     * picture, 2300 video, 2400 document, 2500 other).
     */
    @Override
    public void onResume() {
        super.onResume();
        TabFileFragment tab = getTab();
        if (tab != null) {
            tab.switchTab(getTabCode());
        }
    }

    private int getTabCode() {
        if ("picture".equals(category)) {
            return 2200;
        } else if ("video".equals(category)) {
            return 2300;
        } else if ("document".equals(category)) {
            return 2400;
        } else if ("other".equals(category)) {
            return 2500;
        }
        return 2100;
    }

    @Nullable
    private TabFileFragment getTab() {
        Fragment parent = getParentFragment();
        return parent instanceof TabFileFragment ? (TabFileFragment) parent : null;
    }

    private void showFiles() {
        if (wrapper == null) {
            return;
        }
        wrapper.notifyDataSetChanged();
        if (currentPage < totalPages) {
            footerView.showLoading();
        } else {
            footerView.showEndFlag();
        }
        emptyView.setVisibility(!loading && files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The tab's selection bar and buttons follow the page on screen only.
     */
    private void reportSelection() {
        TabFileFragment tab = getTab();
        if (tab != null && isResumed()) {
            tab.updateSelectionState(adapter.getSelectedPositions().size(), files.size());
        }
    }

    private void showTitle() {
        TabFileFragment tab = getTab();
        UUID uuid = getCurrentUuid();
        if (tab != null && isResumed()) {
            tab.showTitle(getDepth() > 0 && uuid != null ? tab.getUuidTitle(uuid.toString()) : null);
        }
    }

    // ===== what the tab asks of the page =====

    public void applySortPattern(String sort) {
        sortPattern = sort;
        if (selectDialog != null) {
            refreshFiles(true);
        }
    }

    public List<CustomizeFile> getSelectedFiles() {
        List<CustomizeFile> selected = new ArrayList<>();
        if (adapter == null) {
            return selected;
        }
        for (int position : adapter.getSelectedPositions()) {
            selected.add(files.get(position));
        }
        return selected;
    }

    /**
     * 0 at the top of the box, one more for each folder opened.
     */
    public int getDepth() {
        return selectDialog == null ? 0 : Math.max(selectDialog.getStackSize() - 1, 0);
    }

    /**
     * The select-all button: selects every file, or none once all are selected.
     */
    public void handleSelectClick() {
        adapter.setShowType(allSelected ? 0 : 2);
        reportSelection();
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    /**
     * Shows the operations bar for a selection of number files, or hides it.
     */
    public void updateSelectNumber(int number) {
        selectNumber = number;
        if (number > 0) {
            selectDialog.showSelected(number);
        } else {
            selectDialog.dismiss();
        }
    }

    public int getSelectNumber() {
        return selectNumber;
    }

    /**
     * Goes back to the top of the box and loads it again.
     */
    public void reloadFiles() {
        if (selectDialog == null) {
            return;
        }
        selectDialog.getUuidStack().clear();
        loading = true;
        selectDialog.openDirectory(ROOT_UUID, 1, sortPattern, category);
        showTitle();
    }

    /**
     * Loads the folder shown again from its first page, with the refresh circle when
     * showLoading is set.
     */
    public void refreshFiles(boolean showLoading) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(showLoading);
        }
        UUID uuid = getCurrentUuid();
        if (uuid != null) {
            loading = true;
            selectDialog.openDirectory(uuid, 1, sortPattern, category);
        }
    }

    public boolean isDialogShowing() {
        return selectDialog != null && selectDialog.isShowing();
    }

    /**
     * Only ending the wait for a download is asked for: show false closes it.
     */
    public void showLoadingDialog(@Nullable String text, boolean show) {
        if (!show) {
            selectDialog.showFile(null, false);
        }
    }

    public UUID getCurrentUuid() {
        return selectDialog == null ? null : selectDialog.getCurrentUuid();
    }

    /**
     * The path of folders from the top of the box to the one shown, or null before the page is
     * created.
     */
    public ArrayStack<UUID> getFolderUuidStack() {
        return selectDialog == null ? null : selectDialog.getUuidStack();
    }

    /**
     * Opens the folder on top of stack with stack as its path; null or empty opens the top. Before
     * the page is created the path waits for it.
     */
    public void setFolderUuidStack(ArrayStack<UUID> stack) {
        if (selectDialog == null) {
            pendingStack = stack;
            return;
        }
        ArrayStack<UUID> uuidStack = selectDialog.getUuidStack();
        uuidStack.clear();
        if (stack != null) {
            uuidStack.addAll(stack);
        }
        UUID uuid = uuidStack.empty() ? ROOT_UUID : uuidStack.pop();
        loading = true;
        selectDialog.openDirectory(uuid, 1, sortPattern, category);
        showTitle();
    }

    /**
     * Folders were made in the folders uuids; the one shown is loaded again if it is among them.
     */
    public void insertNewFolders(List<UUID> uuids) {
        UUID uuid = getCurrentUuid();
        if (uuids != null && uuid != null && uuids.contains(uuid)) {
            refreshFiles(false);
        }
    }

    /**
     * As insertNewFolders, for the folder named name with id uuid, whose title is kept.
     */
    public void insertNewFolder(List<UUID> uuids, String name, String uuid) {
        TabFileFragment tab = getTab();
        if (tab != null && uuid != null) {
            tab.setUuidTitle(uuid, name);
        }
        insertNewFolders(uuids);
    }

    /**
     * Leaves the selection, else goes up one folder; false at the top with nothing selected.
     */
    public boolean handleBackPressed() {
        if (!adapter.getSelectedPositions().isEmpty()) {
            adapter.setShowType(0);
            reportSelection();
            return true;
        }
        UUID parentUuid = selectDialog.getParentUuid();
        TabFileFragment tab = getTab();
        if (parentUuid == null || tab == null) {
            return false;
        }
        tab.openParentFolder(parentUuid);
        return true;
    }

    // ===== rows =====

    @Override
    public void onItemClick(View view, int position, boolean enable) {
        if (!enable) {
            reportSelection();
            return;
        }
        CustomizeFile file = files.get(position);
        TabFileFragment tab = getTab();
        if (!"folder".equals(file.getMime())) {
            FilePreviewActivity.start(requireContext(), file);
        } else if (tab != null) {
            tab.setUuidTitle(file.getId(), file.getName());
            loading = true;
            selectDialog.openDirectory(UUID.fromString(file.getId()), 1, sortPattern, category);
            showTitle();
        }
    }

    // ===== SelectDialog =====

    @Override
    public void onSearchResult(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo) {
        loading = false;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        UUID current = getCurrentUuid();
        if (list == null) {
            if (status != null && status == -200 && getActivity() instanceof BritetraMainActivity) {
                ((BritetraMainActivity) getActivity()).onAuthError();
            }
            showFiles();
            return;
        }
        if (current == null || !current.toString().equals(uuid)) {
            return;
        }
        int page = pageInfo == null || pageInfo.getPage() == null ? 1 : pageInfo.getPage();
        totalPages = pageInfo == null || pageInfo.getTotal() == null ? 1 : pageInfo.getTotal();
        if (page > 1 && selectDialog.canAppend()) {
            files.addAll(list);
            adapter.setData(files, true);
        } else {
            boolean selecting = !adapter.getSelectedPositions().isEmpty();
            files = new ArrayList<>(list);
            adapter.setData(files, false);
            if (selecting) {
                reportSelection();
            }
        }
        currentPage = page;
        showFiles();
    }

    /**
     * A done change leaves the selection and shows the folder again; sharing keeps it.
     */
    @Override
    public void onServiceResult(boolean ok, String function) {
        if (!ok || "share_file".equals(function)) {
            return;
        }
        List<CustomizeFile> selected = getSelectedFiles();
        if (!selected.isEmpty()) {
            adapter.setShowType(0);
            reportSelection();
        }
        if ("delete_file".equals(function)) {
            CustomizeFile first = selected.isEmpty() ? null : selected.get(0);
            EventBusUtil.post(new DeleteEvent(first == null ? null : first.getId(), first == null ? null : first.getName(), 200, true));
        } else {
            refreshFiles(false);
        }
    }

    @Override
    public void setBottomView(View view, boolean visible) {
        TabFileFragment tab = getTab();
        if (tab != null) {
            tab.setEditView(view, visible);
        }
    }

    @Override
    public ArrayStack<UUID> getSelectedUuids() {
        ArrayStack<UUID> uuids = new ArrayStack<>();
        for (CustomizeFile file : getSelectedFiles()) {
            uuids.push(UUID.fromString(file.getId()));
        }
        return uuids;
    }

    @Override
    public void onSelectResult(boolean ok, UUID uuid, Boolean copy, ArrayStack<UUID> uuidStack, List<UUID> uuids) {
        TabFileFragment tab = getTab();
        if (tab != null) {
            tab.dispatchSelectResult(ok, uuid, copy, uuidStack, uuids);
        }
    }

    @Override
    public void onFolderCreated(UUID uuid) {
        insertNewFolders(Collections.singletonList(uuid));
    }

    @Override
    public boolean handleBack() {
        return handleBackPressed();
    }
}
