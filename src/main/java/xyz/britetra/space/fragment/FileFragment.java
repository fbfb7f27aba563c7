/*
 * Shows one folder of remote storage as a searchable, sortable list or grid, with a select mode
 * and an input dialog for new folders and renames. Listing requests go out through the hosting
 * activity's loadPage, and the answers return to onFilesReceived only while the fragment is
 * started. Received pages accumulate in allFiles, and showFiles sorts them. Re-setting the search
 * text then filters them into displayFiles, which the adapter shows. The loading flag spans a
 * request and its answer, and item taps and back navigation wait on it. folderStack records the
 * path of opened folders, so that back can request the parent.
 */
package xyz.britetra.space.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import xyz.britetra.space.BritetraSpaceStorageActivity;
import xyz.britetra.space.LocalFileActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.adapter.FileAdapter;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.callback.StorageFragmentListener;
import xyz.britetra.space.util.ScreenUtil;

public class FileFragment extends StorageBaseFragment implements FileAdapter.OnItemClickListener, StorageFragmentListener {
    /**
     * Every file loaded for the open folder, with later pages appended and the whole list
     * re-sorted in place by showFiles. It is replaced with a new list when a first page or another
     * folder arrives, and it is null until the first listing.
     */
    private List<CustomizeFile> allFiles;

    /**
     * Files of allFiles whose name matches the search text, kept in allFiles order. Positions in
     * the adapter and keys of its show-type map index into this list, so it must change only
     * together with adapter.updateData.
     */
    private List<CustomizeFile> displayFiles;

    private FileAdapter adapter;

    /**
     * True while items show selection state. Long-press or the choose item sets it, and back or
     * leaving the tab clears it. buildInfoMenu picks its items from it.
     */
    private boolean inSelectMode;

    /**
     * 0 for a vertical list and 1 for a three-column grid. Scroll paging only runs when this is 0.
     */
    private int viewType;
    private int sortType;// 1为按名字排序（默认），2为按时间戳排序，3为按文件类型排序
    private PopupWindow editMenuPopup;
    private PopupWindow infoMenuPopup;
    private LinearLayout infoMenuContainer;
    private View editMenuView;
    private View infoMenuView;
    private View chooseItem;
    private View newFolderItem;
    private View uploadFileItem;
    private View listShowItem;
    private View iconShowItem;
    private View nameSortItem;
    private View timestampSortItem;
    private View mimeSortItem;
    private View selectAllItem;
    private View selectNoneItem;
    private Button openButton;
    private Button openModeButton;
    private Button copyButton;
    private Button cutButton;
    private Button renameButton;
    private Button downloadButton;
    private Button shareButton;
    private Button deleteButton;
    /**
     * Ids of opened folders, with the open one on top. It stays null before the first listing and
     * is reset to null when back leaves the root.
     */
    private Stack<UUID> folderStack;
    /**
     * Folder whose contents are in allFiles. It is passed to loadPage for further pages and
     * refreshes, and to createFolder.
     */
    private UUID folderId;
    private CustomizeFile selectedFile;

    /**
     * Either "new_folder", "rename_file" or empty. It sets the dialog title and hint, and it
     * chooses what confirm does. dismissInputDialog always resets it to empty.
     */
    private String pendingAction = "";

    /**
     * Id string of the file chosen for renaming; it is parsed as a UUID when the dialog is
     * confirmed.
     */
    private String renameFileId;

    private View dialogView;
    private Dialog inputDialog;

    private TextView dialogTitle;
    private EditText dialogInput;
    private Button dialogCancelButton;
    private Button dialogConfirmButton;

    private FragmentHandler handler;

    /**
     * The page and page count from the last onFilesReceived. For example, with page 2 of 5 loaded,
     * scrolling to the end requests page 3, and at 5 of 5 no request is made.
     */
    private int currentPage = 1;
    private int maxPage = 1;

    /**
     * Set when loadPage accepts a request and cleared when an answer arrives or in onStart. While
     * it is set, folder taps and back navigation are ignored so that a second listing does not
     * race the first.
     */
    private boolean loading = false;

    public FileFragment() {
        super();
    }

    /**
     * Keeps the storage activity that receives every listing, file request and menu-count update
     * from this fragment.
     */
    public FileFragment(BritetraSpaceStorageActivity britetraSpaceStorageActivity) {
        super();
        activity = britetraSpaceStorageActivity;
    }

    /**
     * Needs initViews to have run, because the menu and dialog buttons come from its inflated
     * layouts. All buttons share this fragment as listener, and onClick tells them apart by id.
     */
    protected void initListeners() {
        infoMenuButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        openModeButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        cutButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        dialogCancelButton.setOnClickListener(this);
        dialogConfirmButton.setOnClickListener(this);
        // Rebuilds displayFiles from allFiles on every text change, so typing, clearing and
        // showFiles all refilter the same way.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != adapter && null != displayFiles) {
                    displayFiles.clear();
                    // Matching is a case-sensitive substring test: "doc" matches "mydoc.txt" but
                    // not "Doc.txt". Files with an empty or null name never match a non-empty
                    // search.
                    if (null != s && s.length() > 0) {
                        if (null != allFiles) {
                            for (CustomizeFile customizeFile : allFiles) {
                                if (null != customizeFile) {
                                    String name = customizeFile.getName();
                                    if (!TextUtils.isEmpty(name) && name.contains(s)) {
                                        displayFiles.add(customizeFile);
                                    }
                                }
                            }
                        }
                    } else {
                        if (null != allFiles) {
                            for (CustomizeFile customizeFile : allFiles) {
                                if (null != customizeFile) {
                                    displayFiles.add(customizeFile);
                                }
                            }
                        }
                    }
                    // The select flag is passed along so that the adapter keeps showing selection
                    // state after a refilter.
                    adapter.updateData(displayFiles, inSelectMode);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the last scroll delta; it decides whether coming to rest at an edge
            // means the next page or a refresh.
            boolean scrolledDown = false;
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // Paging only applies to the list layout; in grid mode the scroll listener
                    // does nothing.
                    if (viewType == 0 && layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        int firstCompleteItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        int lastCompleteItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                        int totalItemCount = linearLayoutManager.getItemCount();

                        if (scrolledDown && lastCompleteItem == totalItemCount - 1) {
                            // 最后一个item已经完整显示
                            if (null != activity && currentPage < maxPage) {
                                if (activity.loadPage(folderId, currentPage + 1)) {
                                    loading = true;
                                }
                            }
                        }

                        // Coming to rest at the top after scrolling up asks for the folder with no
                        // page number, which onFilesReceived treats as a first page that replaces
                        // allFiles.
                        if (!scrolledDown && firstCompleteItem == 0) {
                            // 第一个item已经完整显示
                            if (null != activity && activity.loadPage(folderId, null)) {
                                loading = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the content moved toward its end, which is the case that
                // allows a next-page request.
                scrolledDown = dy > 0;
            }
        });
    }

    /**
     * Name order is the default, and showFiles uses it for any value other than 2 or 3.
     */
    protected void resetSortType() {
        sortType = 1;
    }

    @Override
    public void onScaleChanged(boolean isUpdateAdapter) {
        if (null != titleView) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 20);
            titleView.setText(getResources().getText(R.string.all_file));
        }
        if (null != searchEditText) {
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            searchEditText.setVisibility(View.VISIBLE);
        }
        if (null != openButton) {
            openButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != openModeButton) {
            openModeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != copyButton) {
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != cutButton) {
            cutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != renameButton) {
            renameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != downloadButton) {
            downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != shareButton) {
            shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != deleteButton) {
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != dialogTitle) {
            dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 17);
        }
        if (null != dialogInput) {
            dialogInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
        }
        if (null != dialogCancelButton) {
            dialogCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 17);
        }
        if (null != dialogConfirmButton) {
            dialogConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 17);
        }
        // Closing the dialog and calling onBackPressed dismisses any popup and ends select mode
        // before sizes change. Outside select mode, this call takes the same folder-up path as a
        // back press.
        dismissInputDialog();
        onBackPressed();
        // A fresh layout manager matching the adapter's view type, plus setAdapter, makes the rows
        // rebind at the new sizes.
        if (isUpdateAdapter && null != recyclerView && null != adapter && null != displayFiles) {
            if (adapter.getViewType() != 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false));
            }
            recyclerView.setAdapter(adapter);
        }
        // The popups are rebuilt so that their sizes follow the new density. The edit bar spans
        // the screen width, or 375 times the density when the width is not positive. The info menu
        // is 160 times the density, matching the width buildInfoMenu gives each item.
        editMenuPopup = new PopupWindow(editMenuView, ScreenUtil.getScreenWidth() > 0 ? ScreenUtil.getScreenWidth() : Math.round(ScreenUtil.getDensity() * 375), Math.round(ScreenUtil.getDensity() * 75));
        infoMenuPopup = new PopupWindow(infoMenuView);
        infoMenuPopup.setWidth(Math.round(ScreenUtil.getDensity() * 160));
    }

    protected void initAdapter() {
        // Starts in list mode with whatever displayFiles holds, which is null before any listing.
        // Later lists reach the adapter through updateData in the search watcher.
        adapter = new FileAdapter(getContext(), displayFiles, 0);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        viewType = 0;
    }

    @Override
    protected void initViews() {
        super.initViews();
        infoMenuButton.setVisibility(View.VISIBLE);
        editMenuView = LayoutInflater.from(getContext()).inflate(R.layout.file_edit_menu, null);
        infoMenuView = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu, null);
        openButton = editMenuView.findViewById(R.id.file_edit_menu_open);
        openModeButton = editMenuView.findViewById(R.id.file_edit_menu_open_mode);
        copyButton = editMenuView.findViewById(R.id.file_edit_menu_copy);
        cutButton = editMenuView.findViewById(R.id.file_edit_menu_cut);
        renameButton = editMenuView.findViewById(R.id.file_edit_menu_rename);
        downloadButton = editMenuView.findViewById(R.id.file_edit_menu_download);
        shareButton = editMenuView.findViewById(R.id.file_edit_menu_share);
        deleteButton = editMenuView.findViewById(R.id.file_edit_menu_delete);
        infoMenuContainer = infoMenuView.findViewById(R.id.file_info_menu_container);
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.britetra_space_common_dialog, null);
        dialogTitle = dialogView.findViewById(R.id.dialog_title);
        dialogInput = dialogView.findViewById(R.id.dialog_input);
        dialogCancelButton = dialogView.findViewById(R.id.dialog_cancel);
        dialogConfirmButton = dialogView.findViewById(R.id.dialog_confirm);
        inputDialog = new Dialog(getContext(), R.style.BritetraDialog);
        inputDialog.setContentView(dialogView);
        inputDialog.setCancelable(false);
    }

    /**
     * 切换fragment的显示类型
     */
    private void switchViewType(int type) {
        if (null != adapter && adapter.getViewType() != type) {
            if (null != recyclerView) {
                if (type != 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false));
                }
                adapter.setViewType(type);
            }
        }
    }

    /**
     * 切换fragment的显示选择
     */
    private void applySelectState(int type) {
        if (null != adapter && null != recyclerView) {
            adapter.setShowType(type);
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View item = recyclerView.getChildAt(i);
                if (null != item) {
                    switch (adapter.getViewType()) {
                        case 0:
                            adapter.changeListItemShowType(item, type);
                            break;
                        case 1:
                            adapter.changeGridItemShowType(item, type);
                            break;
                        default:
                            break;
                    }
                }

            }
            // -1 is reported for any state other than 1 or 2 (0 when leaving select mode), 0 for
            // none and the full displayed count for all, which is 0 before any folder is listed.
            int selectedNum = -1;
            switch (type) {
                case 1:
                    selectedNum = 0;
                    break;
                case 2:
                    selectedNum = null == displayFiles ? 0 : displayFiles.size();
                    break;
                default:
                    break;
            }
            if (null != activity) {
                activity.updateMenuVisibility(selectedNum);
            }
        }
    }

    /**
     * Counts the show-type entries equal to 2 and reports that count to the activity. Any
     * selection shows the edit bar along the bottom of rootView, and none hides it. With two or
     * more selected, open, open mode and rename are made unclickable and gray, so rename only runs
     * on a single file.
     */
    private void refreshSelectionState() {
        if (!inSelectMode || null == adapter) return;
        Map<Integer, Integer> map = adapter.getShowTypeMap();
        if (null == map) return;
        Set<Map.Entry<Integer, Integer>> entrySet = map.entrySet();
        int selectedNum = 0;
        for (Map.Entry<Integer, Integer> entry : entrySet) {
            if (null == entry) continue;
            Integer value = entry.getValue();
            if (null != value && value == 2) {
                selectedNum++;
            }
        }
        if (null != activity) {
            activity.updateMenuVisibility(selectedNum);
        }
        if (null == editMenuView || null == editMenuPopup) return;
        if (selectedNum > 0) {
            editMenuPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            if (selectedNum > 1) {
                openButton.setClickable(false);
                openModeButton.setClickable(false);
                renameButton.setClickable(false);
                if (null != getContext()) {
                    openButton.setTextColor(getContext().getResources().getColor(R.color.gray_88));
                    openModeButton.setTextColor(getContext().getResources().getColor(R.color.gray_88));
                    renameButton.setTextColor(getContext().getResources().getColor(R.color.gray_88));
                }
            } else {
                openButton.setClickable(true);
                openModeButton.setClickable(true);
                renameButton.setClickable(true);
                if (null != getContext()) {
                    openButton.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    openModeButton.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    renameButton.setTextColor(getContext().getResources().getColor(R.color.black_10));
                }
            }
        } else {
            editMenuPopup.dismiss();
        }
    }

    /**
     * Rebuilt each time it opens. Select mode lists 2 items and normal mode lists 8, and the popup
     * height is the item count times 30 times the density. At density 3 the normal menu is 720px
     * tall.
     */
    private void buildInfoMenu() {
        if (null == infoMenuContainer) return;
        // The cached item views are re-added below, and Android refuses to add a view that still
        // has a parent, so the container must be emptied first.
        infoMenuContainer.removeAllViewsInLayout();
        if (inSelectMode) {
            if (null == selectAllItem) {
                selectAllItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView selectAllTextView = selectAllItem.findViewById(R.id.file_info_menu_name);
            selectAllTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            selectAllTextView.setText(R.string.select_all);
            // After marking every displayed item selected, the recount shows the edit bar and
            // updates the activity's menu.
            selectAllItem.setOnClickListener(v -> {
                if (inSelectMode) {
                    applySelectState(2);
                    refreshSelectionState();
                }
            });

            if (null == selectNoneItem) {
                selectNoneItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView selectNoneTextView = selectNoneItem.findViewById(R.id.file_info_menu_name);
            selectNoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            selectNoneTextView.setText(R.string.select_none);
            selectNoneItem.setOnClickListener(v -> {
                if (inSelectMode) {
                    applySelectState(1);
                    refreshSelectionState();
                }
            });
            infoMenuContainer.addView(selectAllItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(selectNoneItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuPopup.setHeight(Math.round(ScreenUtil.getDensity() * 30 * 2));
        } else {
            if (null == chooseItem) {
                chooseItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView chooseTextView = chooseItem.findViewById(R.id.file_info_menu_name);
            chooseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            chooseTextView.setText(R.string.choose);
            // Enters select mode with nothing selected; the guard stops a second entry from
            // clearing a selection in progress.
            chooseItem.setOnClickListener(v -> {
                if (inSelectMode) return;
                if (null != adapter && null != recyclerView) {
                    if (null != infoMenuPopup && infoMenuPopup.isShowing()) {
                        infoMenuPopup.dismiss();
                    }
                    inSelectMode = true;
                    applySelectState(1);
                }
            });

            if (null == newFolderItem) {
                newFolderItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView newFolderTextView = newFolderItem.findViewById(R.id.file_info_menu_name);
            newFolderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            newFolderTextView.setText(R.string.new_folder);
            // The tap is taken on the item's label view. Confirming the dialog then calls
            // createFolder in folderId.
            newFolderTextView.setOnClickListener(v -> {
                pendingAction = "new_folder";
                showInputDialog();
            });

            if (null == uploadFileItem) {
                uploadFileItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView uploadFileTextView = uploadFileItem.findViewById(R.id.file_info_menu_name);
            uploadFileTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            uploadFileTextView.setText(R.string.upload_file);
            // Opens the local file picker activity; nothing comes back to this fragment from it.
            uploadFileTextView.setOnClickListener(v -> {
                if (null == getContext()) return;
                if (null != infoMenuPopup && infoMenuPopup.isShowing()) {
                    infoMenuPopup.dismiss();
                }
                Intent intent = new Intent(getContext(), LocalFileActivity.class);
                getContext().startActivity(intent);
            });

            if (null == listShowItem) {
                listShowItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            if (null == iconShowItem) {
                iconShowItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView listShowTextView = listShowItem.findViewById(R.id.file_info_menu_name);
            TextView iconShowTextView = iconShowItem.findViewById(R.id.file_info_menu_name);
            if (null != getContext()) {
                // The active layout is shown in the highlight color and the other in the plain
                // one, matching viewType at the time the menu is built.
                listShowTextView.setTextColor(getContext().getResources().getColor(viewType == 0 ? R.color.blue_76ff : R.color.black_10));
            }
            listShowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            listShowTextView.setText(R.string.list_show);
            // switchViewType needs the adapter's old type to detect a change, so the viewType
            // field is updated only after it.
            listShowItem.setOnClickListener(v -> {
                switchViewType(0);
                viewType = 0;
                if (null != getContext()) {
                    listShowTextView.setTextColor(getContext().getResources().getColor(R.color.blue_76ff));
                    iconShowTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                }
            });
            if (null != getContext()) {
                iconShowTextView.setTextColor(getContext().getResources().getColor(viewType == 1 ? R.color.blue_76ff : R.color.black_10));
            }
            iconShowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            iconShowTextView.setText(R.string.icon_show);
            iconShowItem.setOnClickListener(v -> {
                switchViewType(1);
                viewType = 1;
                if (null != getContext()) {
                    listShowTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    iconShowTextView.setTextColor(getContext().getResources().getColor(R.color.blue_76ff));
                }
            });

            if (null == nameSortItem) {
                nameSortItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            if (null == timestampSortItem) {
                timestampSortItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            if (null == mimeSortItem) {
                mimeSortItem = LayoutInflater.from(getContext()).inflate(R.layout.file_info_menu_item, null);
            }
            TextView nameSortTextView = nameSortItem.findViewById(R.id.file_info_menu_name);
            TextView timestampSortTextView = timestampSortItem.findViewById(R.id.file_info_menu_name);
            TextView mimeSortTextView = mimeSortItem.findViewById(R.id.file_info_menu_name);
            if (null != getContext()) {
                nameSortTextView.setTextColor(getContext().getResources().getColor(sortType == 1 ? R.color.blue_76ff : R.color.black_10));
            }
            nameSortTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            nameSortTextView.setText(R.string.name_sort);
            // A sort item sets sortType before showFiles, so the list is re-sorted and refiltered
            // in the new order right away.
            nameSortItem.setOnClickListener(v -> {
                sortType = 1;
                showFiles();
                if (null != getContext()) {
                    nameSortTextView.setTextColor(getContext().getResources().getColor(R.color.blue_76ff));
                    timestampSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    mimeSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                }
            });
            if (null != getContext()) {
                timestampSortTextView.setTextColor(getContext().getResources().getColor(sortType == 2 ? R.color.blue_76ff : R.color.black_10));
            }
            timestampSortTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            timestampSortTextView.setText(R.string.timestamp_sort);
            timestampSortItem.setOnClickListener(v -> {
                sortType = 2;
                showFiles();
                if (null != getContext()) {
                    nameSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    timestampSortTextView.setTextColor(getContext().getResources().getColor(R.color.blue_76ff));
                    mimeSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                }
            });
            if (null != getContext()) {
                mimeSortTextView.setTextColor(getContext().getResources().getColor(sortType == 3 ? R.color.blue_76ff : R.color.black_10));
            }
            mimeSortTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 14);
            mimeSortTextView.setText(R.string.mime_sort);
            mimeSortItem.setOnClickListener(v -> {
                sortType = 3;
                showFiles();
                if (null != getContext()) {
                    nameSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    timestampSortTextView.setTextColor(getContext().getResources().getColor(R.color.black_10));
                    mimeSortTextView.setTextColor(getContext().getResources().getColor(R.color.blue_76ff));
                }
            });

            infoMenuContainer.addView(chooseItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(newFolderItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(uploadFileItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(listShowItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(iconShowItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(nameSortItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(timestampSortItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuContainer.addView(mimeSortItem, Math.round(ScreenUtil.getDensity() * 160), Math.round(ScreenUtil.getDensity() * 30));
            infoMenuPopup.setHeight(Math.round(ScreenUtil.getDensity() * 30 * 8));
        }
        // Drops down under the info button, with the height set above for the current item count.
        infoMenuPopup.showAsDropDown(infoMenuButton);
    }

    /**
     * Returns early if the dialog is already showing, so a second tap cannot replace the title of
     * the open dialog. The size is applied after show(); at density 2 the window is 540 by 328
     * pixels.
     */
    private void showInputDialog() {
        if (null == inputDialog || inputDialog.isShowing()) return;
        if (TextUtils.isEmpty(pendingAction)) {
            dialogTitle.setText("");
            dialogInput.setHint("");
        } else {
            switch (pendingAction) {
                case "new_folder":
                    dialogTitle.setText(R.string.new_folder);
                    dialogInput.setHint(R.string.new_folder);
                    break;
                case "rename_file":
                    dialogTitle.setText(R.string.rename);
                    dialogInput.setHint(R.string.rename);
                    break;
                default:
                    dialogTitle.setText("");
                    dialogInput.setHint("");
                    break;
            }
        }
        inputDialog.show();
        Window window = inputDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = Math.round(ScreenUtil.getDensity() * 270);
            layoutParams.height = Math.round(ScreenUtil.getDensity() * 164);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Clears pendingAction even when the dialog was not showing, so a later confirm cannot act on
     * a stale choice.
     */
    private void dismissInputDialog() {
        if (null != inputDialog && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        pendingAction = "";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler lives from onCreate to onDestroy, which removes its queued messages.
        handler = new FragmentHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept across view recreation, so setup runs once. initViews must come first
        // because initListeners and onScaleChanged use its views. onScaleChanged creates the
        // popups that buildInfoMenu needs, and it runs with false because the adapter does not
        // exist yet.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.britetra_space_pager_item, null);
            inSelectMode = false;
            initViews();
            initListeners();
            resetSortType();
            onScaleChanged(false);
            initAdapter();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Storage callbacks are registered only between onStart and onStop. An answer that comes
        // while stopped is dropped, so a request sent before onStop no longer holds taps and back.
        loading = false;
        if (null != activity) {
            activity.setTabCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The callback is dropped before the base onStop, so answers arriving after this point never
     * reach this fragment.
     */
    @Override
    public void onStop() {
        if (null != activity) {
            activity.clearTabCallback();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops queued messages so that none are handled after the fragment is destroyed.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position) {
        if (null == adapter) return;
        Map<Integer, Integer> map = adapter.getShowTypeMap();
        if (null == map) return;
        if(!map.containsKey(position)) {
            return;
        }
        Integer showType = map.get(position);
        if(null == showType) return;
        switch (showType) {
            case 0:
                if (loading) {
                    break;
                }
                selectedFile = displayFiles.get(position);
                if (null != selectedFile && "folder".equals(selectedFile.getMime())) {
                    if (activity.loadPage(UUID.fromString(selectedFile.getId()), null)) {
                        loading = true;
                    }
                }
                break;
            case 1:
            case 2:
                refreshSelectionState();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        if (inSelectMode || null == adapter) return false;
        if (null == recyclerView) {
            return false;
        }
        if (null != infoMenuPopup && infoMenuPopup.isShowing()) {
            infoMenuPopup.dismiss();
        }
        inSelectMode = true;
        applySelectState(1);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (null != editMenuPopup && editMenuPopup.isShowing()) {
            editMenuPopup.dismiss();
        }
        if (null != infoMenuPopup && infoMenuPopup.isShowing()) {
            infoMenuPopup.dismiss();
        }
        if (inSelectMode) {
            if (null != adapter && null != recyclerView) {
                inSelectMode = false;
                applySelectState(0);
            } else {
                return false;
            }
            return true;
        } else {
            if (loading) {
                return true;
            }
            if (null != folderStack && !folderStack.empty()) {
                // The current id is popped only to peek at the parent, then pushed back. The stack
                // changes only when the parent's listing arrives. With [root, A, B], A is
                // requested, and onFilesReceived then trims the stack to [root, A].
                UUID removeId = folderStack.pop();
                if (folderStack.empty()) {
                    folderStack = null;
                    return false;
                }
                UUID queryId = folderStack.peek();
                folderStack.push(removeId);
                if (activity.loadPage(queryId, null)) {
                    loading = true;
                }
            } else {
                folderStack = null;
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPageChanged(int pageIndex) {
        if (pageIndex != 0) {
            if (null != editMenuPopup && editMenuPopup.isShowing()) {
                editMenuPopup.dismiss();
            }
            if (null != infoMenuPopup && infoMenuPopup.isShowing()) {
                infoMenuPopup.dismiss();
            }
            if (inSelectMode && null != adapter && null != recyclerView) {
                inSelectMode = false;
                applySelectState(0);
            }
        }
    }

    @Override
    public void onFilesReceived(UUID folderId, Integer page, List<CustomizeFile> files, Integer maxPage) {
        loading = false;
        if (null == files) {
            if (null != getContext()) {
                Toast.makeText(getContext(), R.string.storage_request_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // A first page opens folderId: a folder already on the stack is gone back to, any other
        // is entered. Later pages of the open folder are appended.
        if (null == page || page <= 1 || null == allFiles || !Objects.equals(folderId, this.folderId)) {
            if (null == folderStack) {
                folderStack = new Stack<>();
            }
            if (folderStack.contains(folderId)) {
                // Ends at folderId, since contains() has just found it. Going back from [root, A,
                // B] to root leaves [root].
                while (!Objects.equals(folderStack.peek(), folderId)) {
                    folderStack.pop();
                }
            } else {
                folderStack.push(folderId);
            }
            this.folderId = folderId;
            allFiles = new ArrayList<>();
            displayFiles = new ArrayList<>();
        }
        // Page 2 of folder X while X is open is appended to allFiles. Page 1, or any page of
        // another folder, starts a fresh list.
        currentPage = null == page ? 1 : page;
        this.maxPage = null == maxPage ? currentPage : maxPage;
        allFiles.addAll(files);
        showFiles();
    }

    @Override
    public void onFileChanged(boolean success, String msg) {
        if (null != getContext()) {
            if (!success) {
                Toast.makeText(getContext(), R.string.storage_request_failed, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
        // The open folder is listed again so the change shows.
        if (success && null != activity && activity.loadPage(folderId, null)) {
            loading = true;
        }
    }

    /**
     * Sorts the loaded files by sortType and shows them through the search filter.
     */
    private void showFiles() {
        // Needs searchEditText because refiltering goes through its text watcher. Timestamps sort
        // oldest first, mime types sort case-sensitively with nulls first, and names sort
        // case-insensitively with nulls first.
        if (null == allFiles || null == searchEditText) return;
        Comparator<CustomizeFile> comparator;
        switch (sortType) {
            case 2:
                comparator = Comparator.comparingLong(CustomizeFile::getTimestamp);
                break;
            case 3:
                comparator = Comparator.comparing(CustomizeFile::getMime, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
                break;
            default:
                comparator = Comparator.comparing(CustomizeFile::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                break;
        }
        allFiles.sort(comparator);
        // Setting the same text runs the search filter again over allFiles.
        searchEditText.setText(searchEditText.getText().toString());
    }

    @Override
    public void onClick(View v) {
        if(null == v) return;
        switch (v.getId()) {
            // The info button toggles its popup: a tap while it is showing closes it, and
            // otherwise the menu is rebuilt and shown.
            case R.id.britetra_info_menu:
                if (null == infoMenuPopup) break;
                if (infoMenuPopup.isShowing()) {
                    infoMenuPopup.dismiss();
                    break;
                }
                buildInfoMenu();
                break;
            case R.id.file_edit_menu_delete:
                // Collects the displayed files whose show type is 2, skipping keys beyond
                // displayFiles. It sends one delete request per file, then calls onBackPressed to
                // leave select mode.
                if (null != adapter && null != displayFiles) {
                    Map<Integer, Integer> map = adapter.getShowTypeMap();
                    List<CustomizeFile> delete = new ArrayList<>();
                    if (null != map) {
                        Set<Map.Entry<Integer, Integer>> entrySet = map.entrySet();
                        for (Map.Entry<Integer, Integer> entry : entrySet) {
                            if (null == entry) continue;
                            Integer value = entry.getValue();
                            if (null != value && value == 2) {
                                Integer key = entry.getKey();
                                if (null != key && displayFiles.size() > key) {
                                    CustomizeFile file = displayFiles.get(key);
                                    if (null != file) {
                                        delete.add(file);
                                    }
                                }
                            }
                        }
                    }
                    for (CustomizeFile file : delete) {
                        if (null == file) continue;
                        activity.deleteFile(UUID.fromString(file.getId()), file.getName());
                    }
                }
                onBackPressed();
                break;
            case R.id.file_edit_menu_download:
                // Same collection as delete, but folders are skipped, so only files are
                // downloaded. Select mode stays on afterwards.
                if (null != adapter && null != displayFiles) {
                    Map<Integer, Integer> map = adapter.getShowTypeMap();
                    List<CustomizeFile> download = new ArrayList<>();
                    if (null != map) {
                        Set<Map.Entry<Integer, Integer>> entrySet = map.entrySet();
                        for (Map.Entry<Integer, Integer> entry : entrySet) {
                            if (null == entry) continue;
                            Integer value = entry.getValue();
                            if (null != value && value == 2) {
                                Integer key = entry.getKey();
                                if (null != key && displayFiles.size() > key) {
                                    CustomizeFile file = displayFiles.get(key);
                                    if (null != file && !"folder".equals(file.getMime())) {
                                        download.add(file);
                                    }
                                }
                            }
                        }
                    }
                    for (CustomizeFile file : download) {
                        if (null == file) continue;
                        activity.downloadFile(UUID.fromString(file.getId()), file.getPath(), file.getName(), file.getSize(), file.getMd5());
                    }
                }
                break;
            case R.id.file_edit_menu_rename:
                // Takes the first collected file. The rename button is only clickable with a
                // single selection, so there is normally exactly one.
                if (null != adapter && null != displayFiles) {
                    Map<Integer, Integer> map = adapter.getShowTypeMap();
                    List<CustomizeFile> rename = new ArrayList<>();
                    if (null != map) {
                        Set<Map.Entry<Integer, Integer>> entrySet = map.entrySet();
                        for (Map.Entry<Integer, Integer> entry : entrySet) {
                            if (null == entry) continue;
                            Integer value = entry.getValue();
                            if (null != value && value == 2) {
                                Integer key = entry.getKey();
                                if (null != key && displayFiles.size() > key) {
                                    CustomizeFile file = displayFiles.get(key);
                                    if (null != file) {
                                        rename.add(file);
                                    }
                                }
                            }
                        }
                    }
                    if (rename.size() > 0) {
                        CustomizeFile renameFile = rename.get(0);
                        if (null != renameFile) {
                            renameFileId = renameFile.getId();
                            pendingAction = "rename_file";
                            showInputDialog();
                        }
                    }
                }
                break;
            case R.id.dialog_cancel:
                dismissInputDialog();
                break;
            case R.id.dialog_confirm:
                // Input that is empty or only whitespace is refused with a toast, and the dialog
                // stays open. Any other input is sent untrimmed.
                String input = dialogInput.getText().toString();
                if (TextUtils.isEmpty(input.trim())) {
                    Toast.makeText(getContext(), "名字不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(pendingAction)) {
                    switch (pendingAction) {
                        case "new_folder":
                            activity.createFolder(folderId, input);
                            break;
                        case "rename_file":
                            // Select mode ends before the rename request. The new listing then
                            // comes through onFileChanged's refresh.
                            onBackPressed();
                            activity.renameFile(UUID.fromString(renameFileId), input);
                            break;
                        default:
                            break;
                    }
                }
                dismissInputDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment through a weak reference, so queued messages do not keep it alive after
     * it is gone.
     */
    static class FragmentHandler extends Handler {
        private WeakReference<FileFragment> fragmentRef;
        public FragmentHandler(FileFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // If the fragment has been collected, the message only goes to the base handler.
            FileFragment fileFragment = fragmentRef.get();
            if (null == fileFragment) {
                super.handleMessage(msg);
                return;
            }
            int what = msg.what;
            switch (what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
