/*
 * Hosts five FileAllFragment pages in a pager tied to a TabLayout, and passes actions between
 * those pages and the host activity. initData builds the pages or recovers them. initView inflates
 * the views and a bottom sort sheet, then registers for EventBus. initViewData links the tabs to
 * the pager and applies any target tab; bindListeners then hooks up the clicks. Most public
 * methods act only on the page that tabCode names, so they do nothing until switchTab stores a
 * known code. Sort choices are saved through AlarmDbUtil and sent to every page, and EventBus
 * events update the transfer badge, the LAN icon and the pages.
 */
package xyz.britetra.space.fragment.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsFragment;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.files.FilePagerAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.event.DeleteEvent;
import xyz.britetra.space.event.FileRefreshEvent;
import xyz.britetra.space.event.LanEvent;
import xyz.britetra.space.fragment.files.FileAllFragment;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.transfer.TransferCountEvent;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.presenter.PlaceholderPresenter;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.sync.LanManager;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.ui.TransferListActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.file.FileOpener;
import xyz.britetra.space.view.BottomDialog;
import xyz.britetra.space.widgets.FixableViewPager;

/**
 * Files tab. It holds five FileAllFragment pages (all, picture, video, document, other) in one
 * pager. Selection, sorting, back, search and the transfer indicator are routed to whichever page
 * tabCode names.
 */
public class TabFileFragment extends AbsFragment<Object, PlaceholderPresenter> implements BaseView,
        View.OnClickListener {

    /**
     * Gets its tabs in initViewData and is then bound to the pager through setupWithViewPager, so
     * selecting a tab and swiping the pager stay in step.
     */
    private TabLayout tabLayout;
    /**
     * updateSelectionUi locks swiping while files are selected or a folder below the top level is
     * open; setUuidStack reads that lock to decide whether it may change the tab.
     */
    private FixableViewPager pager;
    /**
     * Page 0, the only page built without a category argument. New folders, the folder uuid stack,
     * refreshAllTab and FileRefreshEvent all act on this page alone.
     */
    private FileAllFragment allFragment;
    /**
     * Pages 1 to 4 each get a "category" argument in initData, and their order must match the tab
     * order in initViewData.
     */
    private FileAllFragment imageFragment;
    private FileAllFragment videoFragment;
    private FileAllFragment documentFragment;
    private FileAllFragment otherFragment;
    /**
     * Its label switches between select-all and select-none in updateSelectionUi, and a click
     * calls handleSelectClick on the current page.
     */
    private Button selectButton;
    private Button cancelButton;
    /**
     * Shown only while at least one file is selected on the current page.
     */
    private LinearLayout selectContainer;
    private TextView selectText;
    /**
     * Shows a folder title, but only when a folder below the top level is open and nothing is
     * selected.
     */
    private TextView titleView;
    private LinearLayout titleContainer;
    private LinearLayout tabContainer;
    private ImageButton backButton;
    private ImageButton sortButton;
    private LinearLayout searchLayout;
    /**
     * Holds at most one view, the one most recently passed to setEditView.
     */
    private LinearLayout editContainer;
    private LinearLayout tabFileContainer;
    /**
     * A click here opens TransferListActivity. It also holds the badge and the rotating background
     * image.
     */
    private FrameLayout uploadContainer;

    /**
     * Inflated once in initView and reused as the content of sortDialog for its whole life.
     */
    private View sortWindow;
    private Dialog sortDialog;
    private ImageButton sortExitButton;
    private LinearLayout sortNameContainer;
    /**
     * Each of the three sort rows has an icon, a text and a direction arrow, and updateSortItem
     * restyles all three together.
     */
    private ImageView sortNameImage;
    private TextView sortNameText;
    private ImageView sortNameOrder;
    private LinearLayout sortTimeContainer;
    private ImageView sortTimeImage;
    private TextView sortTimeText;
    private ImageView sortTimeOrder;
    private LinearLayout sortTypeContainer;
    private ImageView sortTypeImage;
    private TextView sortTypeText;
    private ImageView sortTypeOrder;

    // Tab ids: 2100 all, 2200 picture, 2300 video, 2400 document, 2500 other
    private int tabCode = 0;
    /**
     * Starts at -1, which matches no tab code, so the first reportPageChange call starts a page
     * without ending one.
     */
    private int lastTabCode = -1;
    /**
     * Badge holding the count of running transfers. It is capped at "99+" and hidden at zero.
     */
    private TextView uploadIndicator;
    private ImageView transferListImage;
    /**
     * Shown and rotated while any transfer is running, and hidden with its animation cleared
     * otherwise.
     */
    private ImageView transferBgImage;
    /**
     * Created in initData and cleared in onDestroy, where its queued messages are removed first.
     */
    private FragmentHandler handler;
    /**
     * Stays null unless the host activity is a BritetraMainActivity. Most forwarding methods guard
     * against null and then quietly do nothing.
     */
    private BritetraMainActivity mainActivity;
    /**
     * Set in initView. When it is null, the sort sheet is not built, EventBus is not registered,
     * and the sort rows are not restyled.
     */
    private Context context;
    /**
     * Target tab requested once, read from the "from" argument or from setFileTarget.
     * handleFileTarget uses it and then clears it.
     */
    private String fileTarget = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void createRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated unattached, and initView later reads its widgets from this
        // rootView.
        rootView = inflater.inflate(R.layout.tab_file_fragment_layout, container, false);
    }

    @Override
    public PlaceholderPresenter createPresenter() {
        return new PlaceholderPresenter();
    }

    @Override
    public void initData() {
        handler = new FragmentHandler(this);
        Bundle bundle = getArguments();
        // With no "from" key no tab is forced; a "from" key with a null value also leaves
        // fileTarget null.
        if (bundle != null && bundle.containsKey("from")) {
            fileTarget = bundle.getString("from", null);
        } else {
            fileTarget = null;
        }
        // mainActivity stays null unless the host is an BritetraMainActivity. Every call into it is
        // guarded accordingly.
        attachMainActivity();
        // Each page is fetched from the child fragment manager first, so a recreated fragment
        // reuses the pages it restored instead of adding copies. Positions 0 to 4 must line up
        // with the tab titles added in initViewData.
        allFragment = page(0);
        imageFragment = page(1);
        // The category string is the only thing that sets a picture, video, document or other page
        // apart from the all page.
        Bundle imageBundle = new Bundle();
        imageBundle.putString("category", "picture");
        imageFragment.setArguments(imageBundle);
        videoFragment = page(2);
        Bundle videoBundle = new Bundle();
        videoBundle.putString("category", "video");
        videoFragment.setArguments(videoBundle);
        documentFragment = page(3);
        Bundle documentBundle = new Bundle();
        documentBundle.putString("category", "document");
        documentFragment.setArguments(documentBundle);
        otherFragment = page(4);
        Bundle otherBundle = new Bundle();
        otherBundle.putString("category", "other");
        otherFragment.setArguments(otherBundle);
    }

    @Override
    public void initView(View rootView) {
        if (rootView != null) {
            searchLayout = rootView.findViewById(R.id.file_layout_search);
            tabFileContainer = rootView.findViewById(R.id.tab_file_container);
            tabLayout = rootView.findViewById(R.id.file_tab);
            uploadIndicator = rootView.findViewById(R.id.file_upload_indicator);
            uploadContainer = rootView.findViewById(R.id.file_upload_container);
            sortButton = rootView.findViewById(R.id.file_sort);
            tabContainer = rootView.findViewById(R.id.tab_container);
            backButton = rootView.findViewById(R.id.back);
            titleView = rootView.findViewById(R.id.title);
            titleContainer = rootView.findViewById(R.id.title_container);
            cancelButton = rootView.findViewById(R.id.cancel);
            selectText = rootView.findViewById(R.id.file_select);
            selectButton = rootView.findViewById(R.id.select);
            selectContainer = rootView.findViewById(R.id.select_container);
            pager = rootView.findViewById(R.id.file_pager);
            editContainer = rootView.findViewById(R.id.file_edit_container);
            transferListImage = rootView.findViewById(R.id.img_transfer_list);
            transferBgImage = rootView.findViewById(R.id.img_transfer_bg);
        }
        context = getContext();
        if (context != null) {
            sortWindow = LayoutInflater.from(context).inflate(R.layout.file_sort_window, null);
            sortExitButton = sortWindow.findViewById(R.id.sort_exit);
            sortNameContainer = sortWindow.findViewById(R.id.sort_by_name_container);
            sortNameImage = sortWindow.findViewById(R.id.sort_by_name_image);
            sortNameText = sortWindow.findViewById(R.id.sort_by_name_text);
            sortNameOrder = sortWindow.findViewById(R.id.sort_by_name_order);
            sortTimeContainer = sortWindow.findViewById(R.id.sort_by_time_container);
            sortTimeImage = sortWindow.findViewById(R.id.sort_by_time_image);
            sortTimeText = sortWindow.findViewById(R.id.sort_by_time_text);
            sortTimeOrder = sortWindow.findViewById(R.id.sort_by_time_order);
            sortTypeContainer = sortWindow.findViewById(R.id.sort_by_type_container);
            sortTypeImage = sortWindow.findViewById(R.id.sort_by_type_image);
            sortTypeText = sortWindow.findViewById(R.id.sort_by_type_text);
            sortTypeOrder = sortWindow.findViewById(R.id.sort_by_type_order);
            sortDialog = new BottomDialog(context);
            sortDialog.setCancelable(true);
            sortDialog.setContentView(sortWindow);
            EventBusUtil.register(this);
            updateTransferIcon(LanManager.getInstance().isLanConnected());
        }
    }

    @Override
    public void initViewData() {
        // tabCode is still 0 here, so the depth is 0 and the top-level background is used.
        updateBackground(getCurrentDepth());
        // Without the TabLayout neither the tabs nor the pager adapter are set up, yet the target
        // tab and the badge are still handled below.
        if (tabLayout != null) {
            List<String> tabList = new ArrayList<>();
            tabList.add(getString(R.string.all));
            tabList.add(getString(R.string.image));
            tabList.add(getString(R.string.video));
            tabList.add(getString(R.string.document));
            tabList.add(getString(R.string.other));
            for (int i = 0; i < tabList.size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(tabList.get(i)));
            }
            List<Fragment> fragments = new ArrayList<>();
            // Each title is matched back to its page by comparing strings, so the fragment list
            // keeps the same order as the titles. A title that matches no known string gets a
            // blank Fragment, which keeps the count at five. If two titles had the same text, both
            // would map to the page of the earlier branch.
            for (String title : tabList) {
                if (title != null) {
                    if (title.equals(getString(R.string.all))) {
                        fragments.add(allFragment);
                    } else if (title.equals(getString(R.string.image))) {
                        fragments.add(imageFragment);
                    } else if (title.equals(getString(R.string.video))) {
                        fragments.add(videoFragment);
                    } else if (title.equals(getString(R.string.document))) {
                        fragments.add(documentFragment);
                    } else if (title.equals(getString(R.string.other))) {
                        fragments.add(otherFragment);
                    } else {
                        fragments.add(new Fragment());
                    }
                } else {
                    fragments.add(new Fragment());
                }
            }
            // The fragments and the titles are passed in matching order, so position n in the
            // pager is both page n and title n.
            FilePagerAdapter adapter = new FilePagerAdapter(getChildFragmentManager(), fragments, tabList);
            pager.setAdapter(adapter);
            // TabLayout rebuilds its tabs from the pager adapter here. From then on, tab positions
            // follow the pager positions that handleFileTarget selects by index.
            tabLayout.setupWithViewPager(pager);
        }
        // This runs after the pager has its adapter, so getTabAt(0..4) finds tabs and selecting
        // one moves the pager.
        handleFileTarget();
        // Seeds the badge from TransferManager's current count, because a TransferCountEvent only
        // arrives when the count changes later.
        updateTransferCount(TransferManager.getInstance(getContext()).getTransferringCount());
    }

    @Override
    public void bindListeners() {
        if (uploadContainer != null) {
            // The Intent is built from getActivity(), so this click assumes the fragment is still
            // attached.
            uploadContainer.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), TransferListActivity.class);
                startActivity(intent);
            });
        }
        if (searchLayout != null) {
            // The search, sort, back, cancel and select views all go to onClick, which switches on
            // their view ids.
            searchLayout.setOnClickListener(this);
        }
        if (sortButton != null) {
            sortButton.setOnClickListener(this);
        }
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (selectButton != null) {
            selectButton.setOnClickListener(this);
        }
        // The sort rows belong to the separately inflated sortWindow, so they are hooked up in
        // their own method.
        bindSortListeners();
    }

    private void bindSortListeners() {
        if (sortExitButton != null) {
            // Closes the sheet without changing or saving the sort pattern.
            sortExitButton.setOnClickListener(view -> {
                hideSortDialog();
            });
        }
        if (sortNameContainer != null) {
            sortNameContainer.setOnClickListener(view -> {
                if (mainActivity != null) {
                    LogUpHelper.onEvent(mainActivity, "file.click.nameSort");
                }
                // Tapping the same row again flips its direction. With any other stored pattern
                // the first tap gives name ascending. Example: "mime asc" is stored, so a tap
                // gives "is_dir desc,name asc", the next tap gives "is_dir desc,name desc", and a
                // third tap gives ascending again.
                String oldSort = AlarmDbUtil.getFileSortPattern(context);
                String sort = "is_dir desc,name asc";
                if ("is_dir desc,name asc".equals(oldSort)) {
                    sort = "is_dir desc,name desc";
                }
                // The pattern is saved before it is applied, so showSortDialog reads the new value
                // the next time the sheet opens.
                AlarmDbUtil.setFileSortPattern(context, sort);
                updateSortState(sort);
                applySort(sort);
            });
        }
        if (sortTimeContainer != null) {
            sortTimeContainer.setOnClickListener(view -> {
                if (mainActivity != null) {
                    LogUpHelper.onEvent(mainActivity, "file.click.timeSort");
                }
                String oldSort = AlarmDbUtil.getFileSortPattern(context);
                // The time row starts with operation_time descending, so its first tap from
                // another pattern gives the descending order and a second tap gives ascending.
                String sort = "is_dir desc,operation_time desc";
                if ("is_dir desc,operation_time desc".equals(oldSort)) {
                    sort = "is_dir desc,operation_time asc";
                }
                AlarmDbUtil.setFileSortPattern(context, sort);
                updateSortState(sort);
                applySort(sort);
            });
        }
        if (sortTypeContainer != null) {
            sortTypeContainer.setOnClickListener(view -> {
                if (mainActivity != null) {
                    LogUpHelper.onEvent(mainActivity, "file.click.typeSort");
                }
                String oldSort = AlarmDbUtil.getFileSortPattern(context);
                // The type row's pattern, unlike the name and time patterns, has no is_dir term.
                // It starts ascending and flips to descending on a repeat tap.
                String sort = "mime asc";
                if ("mime asc".equals(oldSort)) {
                    sort = "mime desc";
                }
                AlarmDbUtil.setFileSortPattern(context, sort);
                updateSortState(sort);
                applySort(sort);
            });
        }
    }

    /**
     * Turns one of the six known patterns into one highlighted row with its direction, and passes
     * null for the other two rows. A null or unknown pattern leaves every row as it was. Example:
     * "is_dir desc,operation_time asc" turns the time row on with the ascending arrow and turns
     * name and type off.
     */
    private void updateSortState(String sort) {
        if (sort != null) {
            switch (sort) {
                case "is_dir desc,name asc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, true);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, null);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, null);
                    break;
                case "is_dir desc,name desc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, false);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, null);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, null);
                    break;
                case "is_dir desc,operation_time asc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, null);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, true);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, null);
                    break;
                case "is_dir desc,operation_time desc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, null);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, false);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, null);
                    break;
                case "mime asc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, null);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, null);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, true);
                    break;
                case "mime desc":
                    updateSortItem(sortNameImage, sortNameText, sortNameOrder, 1, null);
                    updateSortItem(sortTimeImage, sortTimeText, sortTimeOrder, 2, null);
                    updateSortItem(sortTypeImage, sortTypeText, sortTypeOrder, 3, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null ascend means the row is off: it shows the off icon, dark text and a hidden arrow.
     * True or false turns the row on with the on icon, blue text, and the ascending or descending
     * arrow. A type outside 1 to 3 changes only the text and the arrow, and nothing changes if
     * context or any view is null.
     */
    private void updateSortItem(ImageView imageView, TextView textView, ImageView orderView, int type, Boolean ascend) {
        if (context != null && imageView != null && textView != null && orderView != null) {
            switch (type) {
                case 1:
                    imageView.setImageResource(ascend == null ? R.drawable.ic_sort_name_off : R.drawable.ic_sort_name_on);
                    break;
                case 2:
                    imageView.setImageResource(ascend == null ? R.drawable.ic_sort_time_off : R.drawable.ic_sort_time_on);
                    break;
                case 3:
                    imageView.setImageResource(ascend == null ? R.drawable.ic_sort_type_off : R.drawable.ic_sort_type_on);
                    break;
            }
            textView.setTextColor(context.getResources().getColor(ascend == null ? R.color.black_ff333333 : R.color.blue_ff337aff));
            // INVISIBLE keeps the arrow's space, so the row layout does not shift when the
            // selection moves to another row.
            orderView.setVisibility(ascend == null ? View.INVISIBLE : View.VISIBLE);
            if (ascend != null) {
                orderView.setImageResource(ascend ? R.drawable.ic_sort_ascend : R.drawable.ic_sort_descend);
            }
        }
    }

    /**
     * The sheet is dismissed first, and then the same pattern goes to all five pages, not only the
     * current one, so every tab shows the same order when the user switches.
     */
    private void applySort(String sort) {
        hideSortDialog();
        if (allFragment != null) {
            allFragment.applySortPattern(sort);
        }
        if (imageFragment != null) {
            imageFragment.applySortPattern(sort);
        }
        if (videoFragment != null) {
            videoFragment.applySortPattern(sort);
        }
        if (documentFragment != null) {
            documentFragment.applySortPattern(sort);
        }
        if (otherFragment != null) {
            otherFragment.applySortPattern(sort);
        }
    }

    public void notifyMainActivity() {
        if (mainActivity != null) {
            mainActivity.refreshFileTab();
        }
    }

    @Override
    public void showTip(@DrawableRes int res, @StringRes int strRes) {
        if (mainActivity != null) {
            mainActivity.showImageTextToast(res, strRes);
        }
    }

    /**
     * Returns a file only when exactly one file is selected on the current page. Zero files, two
     * or more files, a null list or an unknown tabCode all give null.
     */
    private CustomizeFile getSingleSelectedFile() {
        CustomizeFile customizeFile = null;
        switch (tabCode) {
            case 2100:
                customizeFile = getSingleFile(allFragment);
                break;
            case 2200:
                customizeFile = getSingleFile(imageFragment);
                break;
            case 2300:
                customizeFile = getSingleFile(videoFragment);
                break;
            case 2400:
                customizeFile = getSingleFile(documentFragment);
                break;
            case 2500:
                customizeFile = getSingleFile(otherFragment);
                break;
            default:
                break;
        }
        return customizeFile;
    }

    private CustomizeFile getSingleFile(FileAllFragment fragment) {
        CustomizeFile customizeFile = null;
        if (fragment != null) {
            List<CustomizeFile> files = fragment.getSelectedFiles();
            if (files != null && files.size() == 1) {
                customizeFile = files.get(0);
            }
        }
        return customizeFile;
    }

    /**
     * -1 means there is no page or the page returned a null list. 0 means a real, empty selection.
     */
    private int getFileCount(FileAllFragment fragment) {
        int fileCount = -1;
        if (fragment != null) {
            List<CustomizeFile> files = fragment.getSelectedFiles();
            if (files != null) {
                fileCount = files.size();
            }
        }
        return fileCount;
    }

    /**
     * A missing page counts as depth 0, which the rest of the class treats as the top level.
     */
    private int getFileDepth(FileAllFragment fragment) {
        int depth = 0;
        if (fragment != null) {
            depth = fragment.getDepth();
        }
        return depth;
    }

    /**
     * Used by the select button, and only passes the click on to the page's handleSelectClick.
     */
    private void exitSelectMode(FileAllFragment fragment) {
        if (fragment != null) {
            fragment.handleSelectClick();
        }
    }

    /**
     * Only the current page is changed; the other four keep their own selection state.
     */
    private void setSelectAll(boolean selectAll) {
        switch (tabCode) {
            case 2100:
                if (allFragment != null) {
                    allFragment.setAllSelected(selectAll);
                }
                break;
            case 2200:
                if (imageFragment != null) {
                    imageFragment.setAllSelected(selectAll);
                }
                break;
            case 2300:
                if (videoFragment != null) {
                    videoFragment.setAllSelected(selectAll);
                }
                break;
            case 2400:
                if (documentFragment != null) {
                    documentFragment.setAllSelected(selectAll);
                }
                break;
            case 2500:
                if (otherFragment != null) {
                    otherFragment.setAllSelected(selectAll);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The page at position as the child fragment manager restored it with this fragment, found by
     * the tag FilePagerAdapter gives it, or a new page.
     */
    private FileAllFragment page(int position) {
        // The tag has the form android:switcher:<file_pager id>:<position>; position 2, for
        // example, ends in ":2". If FilePagerAdapter ever tags its pages another way, restored
        // pages are never found and new ones are built instead.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.file_pager + ":" + position);
        return page instanceof FileAllFragment ? (FileAllFragment) page : new FileAllFragment();
    }

    /**
     * Only the first successful lookup is kept. It is called from both initData and onResume, so a
     * host that was not yet available the first time can still be picked up later.
     */
    private void attachMainActivity() {
        if (mainActivity == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BritetraMainActivity) {
                mainActivity = (BritetraMainActivity) activity;
            }
        }
    }

    /**
     * Inside a folder (depth above 0) the container and the status bar turn plain white. At the
     * top level both use the white_fff5f6fa color, which also needs context. Without mainActivity
     * nothing changes.
     */
    private void updateBackground(int depth) {
        if (tabFileContainer != null && mainActivity != null) {
            if (depth > 0) {
                tabFileContainer.setBackgroundColor(Color.WHITE);
                StatusBarUtil.setStatusBarColor(Color.WHITE, mainActivity);
            } else {
                if (context != null) {
                    tabFileContainer.setBackgroundColor(context.getResources().getColor(R.color.white_fff5f6fa));
                    StatusBarUtil.setStatusBarColor(ContextCompat.getColor(context, R.color.white_fff5f6fa), mainActivity);
                }
            }
        }
    }

    /**
     * An unknown tabCode gives depth 0.
     */
    private int getCurrentDepth() {
        // The depth comes from the page that tabCode names, so after a tab switch it reflects that
        // page's own folder level.
        int depth = 0;
        switch (tabCode) {
            case 2100:
                depth = getFileDepth(allFragment);
                break;
            case 2200:
                depth = getFileDepth(imageFragment);
                break;
            case 2300:
                depth = getFileDepth(videoFragment);
                break;
            case 2400:
                depth = getFileDepth(documentFragment);
                break;
            case 2500:
                depth = getFileDepth(otherFragment);
                break;
            default:
                break;
        }
        return depth;
    }

    /**
     * Works out the visible chrome from the selection count and the current page's depth. Example:
     * 3 selected at depth 1 locks the pager, hides the tabs and the title, keeps search invisible
     * and shows the selection bar. 0 selected at depth 2 also locks the pager and shows the folder
     * title. 0 selected at depth 0 brings back the tabs, search and swiping.
     */
    public void updateSelectionUi(int selectedNum, int totalNum, String title) {
        int depth = getCurrentDepth();
        updateBackground(depth);
        // File actions are only changed for the all tab, where they are visible only with no
        // selection. For other tabs switchTab keeps them hidden.
        if (mainActivity != null && tabCode == 2100) {
            mainActivity.setFileActionVisible(selectedNum <= 0);
        }
        if (pager != null) {
            pager.setScrollable(!(selectedNum > 0 || depth > 0));
        }
        if (tabContainer != null) {
            tabContainer.setVisibility(selectedNum > 0 ? View.GONE : View.VISIBLE);
        }
        if (searchLayout != null) {
            // INVISIBLE rather than GONE keeps the search bar's space, so the header height stays
            // fixed while it is hidden.
            searchLayout.setVisibility(selectedNum > 0 || depth > 0 ? View.INVISIBLE : View.VISIBLE);
        }
        if (tabLayout != null) {
            tabLayout.setVisibility(selectedNum > 0 || depth > 0 ? View.GONE : View.VISIBLE);
        }
        if (titleContainer != null) {
            titleContainer.setVisibility(selectedNum <= 0 && depth > 0 ? View.VISIBLE :
                    View.GONE);
        }
        // A null title keeps the one already shown. updateSelectionState always passes null, so
        // only showTitle changes the title text.
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        if (selectContainer != null) {
            selectContainer.setVisibility(selectedNum > 0 ? View.VISIBLE : View.GONE);
        }
        if (selectText != null) {
            // The text is rebuilt on every call, even while the selection bar is hidden.
            String text = "已选择" + selectedNum + "个文件";
            selectText.setText(text);
        }
        if (selectButton != null) {
            // Fewer than all selected offers select-all; otherwise it offers select-none. Example:
            // 2 of 5 shows select_all, and 5 of 5 shows select_none.
            selectButton.setText(selectedNum < totalNum ? R.string.select_all : R.string.select_none);
        }
        if (mainActivity != null) {
            // The bottom navigation is only changed while the host's current tab id is 2000. It is
            // hidden once at least one file is selected.
            if (mainActivity.getCurrentTabId() == 2000) {
                mainActivity.setNavigationVisible(selectedNum < 1);
            }
        }
        // The count is sent back to the current page so the page's own selection display matches
        // this header.
        updateSelectCount(selectedNum);
    }

    private void updateSelectCount(int num) {
        switch (tabCode) {
            case 2100:
                if (allFragment != null) {
                    allFragment.updateSelectNumber(num);
                }
                break;
            case 2200:
                if (imageFragment != null) {
                    imageFragment.updateSelectNumber(num);
                }
                break;
            case 2300:
                if (videoFragment != null) {
                    videoFragment.updateSelectNumber(num);
                }
                break;
            case 2400:
                if (documentFragment != null) {
                    documentFragment.updateSelectNumber(num);
                }
                break;
            case 2500:
                if (otherFragment != null) {
                    otherFragment.updateSelectNumber(num);
                }
                break;
            default:
                break;
        }
    }

    private void refreshFragment(FileAllFragment fragment) {
        if (fragment != null) {
            fragment.reloadFiles();
        }
    }

    /**
     * Reloads only the all page; handleFileTarget calls it when it moves to any other tab.
     */
    public void refreshAllTab() {
        if (allFragment != null) {
            allFragment.reloadFiles();
        }
    }

    public void refreshAllFragments() {
        refreshFragment(allFragment);
        refreshFragment(imageFragment);
        refreshFragment(videoFragment);
        refreshFragment(documentFragment);
        refreshFragment(otherFragment);
    }

    /**
     * The total is passed as num + 1, so selectedNum is always below totalNum: setSelectAll gets
     * false and the button offers select-all. Example: num 4 gives a total of 5.
     */
    public void updateSelection(int num) {
        updateSelectionState(num, num + 1);
    }

    public void showTitle(String title) {
        // Zero selected out of one hides the selection bar and brings back normal chrome, and the
        // folder title is shown only when the depth is above 0.
        updateSelectionUi(0, 1, title);
    }

    public void updateSelectionState(int selectedNum, int totalNum) {
        // Equal counts mean everything is selected, so 5 of 5 passes true. 0 of 0 also passes
        // true.
        setSelectAll(selectedNum == totalNum);
        updateSelectionUi(selectedNum, totalNum, null);
    }

    /**
     * Returns the size of the current page's selected-file list: 0 for an empty selection, and -1
     * for an unknown tab or a null list.
     */
    public int getCurrentFileCount() {
        int fileCount = -1;
        switch (tabCode) {
            case 2100:
                fileCount = getFileCount(allFragment);
                break;
            case 2200:
                fileCount = getFileCount(imageFragment);
                break;
            case 2300:
                fileCount = getFileCount(videoFragment);
                break;
            case 2400:
                fileCount = getFileCount(documentFragment);
                break;
            case 2500:
                fileCount = getFileCount(otherFragment);
                break;
            default:
                break;
        }
        return fileCount;
    }

    /**
     * Re-runs switchTab with the same code to refresh file actions and pending folders. No page
     * report repeats, because lastTabCode already equals the code.
     */
    public void refreshCurrentDepth() {
        // The background is set from the current page's depth before switchTab runs, so it is
        // right even when mainActivity handling changes nothing else.
        updateBackground(getCurrentDepth());
        switchTab(tabCode);
    }

    /**
     * Calls refreshFiles(false) on the current page only; the DeleteEvent handler uses it after
     * its success tip.
     */
    public void hideLoadingAnim() {
        switch (tabCode) {
            case 2100:
                if (allFragment != null) {
                    allFragment.refreshFiles(false);
                }
                break;
            case 2200:
                if (imageFragment != null) {
                    imageFragment.refreshFiles(false);
                }
                break;
            case 2300:
                if (videoFragment != null) {
                    videoFragment.refreshFiles(false);
                }
                break;
            case 2400:
                if (documentFragment != null) {
                    documentFragment.refreshFiles(false);
                }
                break;
            case 2500:
                if (otherFragment != null) {
                    otherFragment.refreshFiles(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports the current page's isDialogShowing, and false for an unknown tab or a missing page.
     * The TransferStateEvent handler only acts while this is true.
     */
    public boolean isSearchShowing() {
        boolean showing = false;
        switch (tabCode) {
            case 2100:
                if (allFragment != null) {
                    showing = allFragment.isDialogShowing();
                }
                break;
            case 2200:
                if (imageFragment != null) {
                    showing = imageFragment.isDialogShowing();
                }
                break;
            case 2300:
                if (videoFragment != null) {
                    showing = videoFragment.isDialogShowing();
                }
                break;
            case 2400:
                if (documentFragment != null) {
                    showing = documentFragment.isDialogShowing();
                }
                break;
            case 2500:
                if (otherFragment != null) {
                    showing = otherFragment.isDialogShowing();
                }
                break;
            default:
                break;
        }
        return showing;
    }

    /**
     * Calls showLoadingDialog(null, false) on the current page. The TransferStateEvent handler
     * calls it once a download finishes or fails.
     */
    public void cancelSearch() {
        switch (tabCode) {
            case 2100:
                if (allFragment != null) {
                    allFragment.showLoadingDialog(null, false);
                }
                break;
            case 2200:
                if (imageFragment != null) {
                    imageFragment.showLoadingDialog(null, false);
                }
                break;
            case 2300:
                if (videoFragment != null) {
                    videoFragment.showLoadingDialog(null, false);
                }
                break;
            case 2400:
                if (documentFragment != null) {
                    documentFragment.showLoadingDialog(null, false);
                }
                break;
            case 2500:
                if (otherFragment != null) {
                    otherFragment.showLoadingDialog(null, false);
                }
                break;
            default:
                break;
        }
    }

    private void showSortDialog() {
        // The rows are restyled from the saved pattern on every open, so the sheet always shows
        // the stored choice.
        updateSortState(AlarmDbUtil.getFileSortPattern(context));
        if (sortDialog != null && !sortDialog.isShowing()) {
            sortDialog.show();
            // The window is set to full width after show(), so the sheet spans the screen width
            // with a height that wraps its content.
            Window window = sortDialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Only dismisses a sheet that is showing, so it is harmless to call from applySort, the exit
     * button and onDestroyView.
     */
    private void hideSortDialog() {
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
    }

    /**
     * Replaces any earlier edit view with this one, sized to fill the container. INVISIBLE keeps
     * the container's space when show is false. editView must be non-null, because
     * ViewGroup.addView rejects a null child.
     */
    public void setEditView(View editView, boolean show) {
        if (editContainer != null) {
            editContainer.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            editContainer.addView(editView, layoutParams);
            editContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Maps a target name to tab position 0 to 4; every target except "file_all" also reloads the
     * all page. The target is only cleared when the TabLayout exists, so a target set before the
     * views are ready is kept until initViewData. An unknown target is cleared without any change.
     */
    public void handleFileTarget() {
        if (tabLayout != null) {
            if (fileTarget != null) {
                switch (fileTarget) {
                    case "file_all":
                        if (mainActivity != null) {
                            LogUpHelper.onEvent(mainActivity, "file.click.all");
                        }
                        tabLayout.getTabAt(0).select();
                        break;
                    case "file_image":
                        if (mainActivity != null) {
                            LogUpHelper.onEvent(mainActivity, "file.click.pic");
                        }
                        tabLayout.getTabAt(1).select();
                        refreshAllTab();
                        break;
                    case "file_video":
                        if (mainActivity != null) {
                            LogUpHelper.onEvent(mainActivity, "file.click.video");
                        }
                        tabLayout.getTabAt(2).select();
                        refreshAllTab();
                        break;
                    case "file_document":
                        if (mainActivity != null) {
                            LogUpHelper.onEvent(mainActivity, "file.click.document");
                        }
                        tabLayout.getTabAt(3).select();
                        refreshAllTab();
                        break;
                    case "file_other":
                        if (mainActivity != null) {
                            LogUpHelper.onEvent(mainActivity, "file.click.other");
                        }
                        tabLayout.getTabAt(4).select();
                        refreshAllTab();
                        break;
                    default:
                        break;
                }
            }
            fileTarget = null;
        }
    }

    /**
     * Read from the all page only; it is null when that page is missing, whatever tab is current.
     */
    public UUID getHomeUuid() {
        UUID uuid = null;
        if (allFragment != null) {
            uuid = allFragment.getCurrentUuid();
        }
        return uuid;
    }

    public ArrayStack<UUID> getUuidStack() {
        ArrayStack<UUID> stack = null;
        if (allFragment != null) {
            stack = allFragment.getFolderUuidStack();
        }
        return stack;
    }

    /**
     * Only forwards to the host activity; nothing happens without a BritetraMainActivity host.
     */
    public void openParentFolder(UUID uuid) {
        if (mainActivity != null) {
            mainActivity.setParentUuid(uuid);
        }
    }

    /**
     * Passes the result straight to the main activity's onConfirm; without that host the result is
     * dropped.
     */
    public void dispatchSelectResult(boolean success, UUID targetUuid,
                                     Boolean transferInternal, ArrayStack<UUID> uuidStack,
                                     List<UUID> newFolderUuids) {
        if (mainActivity != null) {
            mainActivity.onConfirm(success, targetUuid, transferInternal, uuidStack, newFolderUuids);
        }
    }

    /**
     * Folder titles are stored in the main activity, keyed by the uuid string. This returns null
     * without that host.
     */
    public String getUuidTitle(String uuid) {
        String title = null;
        if (mainActivity != null) {
            title = mainActivity.getFolderTitle(uuid);
        }
        return title;
    }

    public void setUuidTitle(String uuid, String title) {
        if (mainActivity != null) {
            mainActivity.putFolderTitle(uuid, title);
        }
    }

    /**
     * Takes the pending folder uuids from the main activity, inserts them into the all page, and
     * then clears them so the next switchTab(2100) does not insert them again. A null list leaves
     * everything unchanged.
     */
    public void addNewFolders() {
        List<UUID> uuids = mainActivity.getNewFolderUuids();
        if (uuids != null) {
            if (allFragment != null) {
                allFragment.insertNewFolders(uuids);
            }
            mainActivity.clearNewFolderUuids();
        }
    }

    /**
     * Works like addNewFolders, but also passes a path and a uuid for a single folder. The pending
     * list is cleared the same way afterwards.
     */
    public void addNewFolder(String path, String uuid) {
        List<UUID> uuids = mainActivity.getNewFolderUuids();
        if (uuids != null) {
            if (allFragment != null) {
                allFragment.insertNewFolder(uuids, path, uuid);
            }
            mainActivity.clearNewFolderUuids();
        }
    }

    /**
     * When another tab is current and the pager can still swipe (no selection, top level), this
     * first moves to the all tab through the "file_all" target. While the pager is locked the tab
     * stays the same, but the stack is still given to the all page.
     */
    public void setUuidStack(ArrayStack<UUID> stack) {
        if (tabCode != 2100) {
            if (pager != null && pager.isScrollable()) {
                fileTarget = "file_all";
                handleFileTarget();
            }
        }
        if (allFragment != null) {
            allFragment.setFolderUuidStack(stack);
        }
    }

    /**
     * Returns true only when the current page handled back itself. False, including for an unknown
     * tabCode, leaves back handling to the caller. The back and cancel buttons ignore the result.
     */
    public boolean handleBack() {
        boolean back = false;
        switch (tabCode) {
            case 2100:
                if (allFragment != null && allFragment.handleBackPressed()) {
                    back = true;
                }
                break;
            case 2200:
                if (imageFragment != null && imageFragment.handleBackPressed()) {
                    back = true;
                }
                break;
            case 2300:
                if (videoFragment != null && videoFragment.handleBackPressed()) {
                    back = true;
                }
                break;
            case 2400:
                if (documentFragment != null && documentFragment.handleBackPressed()) {
                    back = true;
                }
                break;
            case 2500:
                if (otherFragment != null && otherFragment.handleBackPressed()) {
                    back = true;
                }
                break;
            default:
                break;
        }
        return back;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the main activity if it was not available when initData ran.
        attachMainActivity();
    }

    @Override
    public void onDestroy() {
        // Queued messages are removed before super.onDestroy, so none is delivered after the
        // fragment is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in initView. The sheet is dismissed here so it does not
        // outlive the fragment's views.
        EventBusUtil.unregister(this);
        hideSortDialog();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // The default branch is listed first, but Java still checks every case label before
            // falling back to it.
            switch (view.getId()) {
                default:
                    break;
                case R.id.file_sort:
                    if (mainActivity != null) {
                        LogUpHelper.onEvent(mainActivity, "file.click.fileSort");
                    }
                    showSortDialog();
                    break;
                case R.id.back:
                case R.id.cancel:
                    handleBack();
                    break;
                case R.id.file_layout_search:
                    if (mainActivity != null) {
                        mainActivity.openFileSearch();
                    }
                    break;
                case R.id.select:
                    // The select button calls handleSelectClick on the current page only, chosen
                    // through tabCode.
                    switch (tabCode) {
                        case 2100:
                            exitSelectMode(allFragment);
                            break;
                        case 2200:
                            exitSelectMode(imageFragment);
                            break;
                        case 2300:
                            exitSelectMode(videoFragment);
                            break;
                        case 2400:
                            exitSelectMode(documentFragment);
                            break;
                        case 2500:
                            exitSelectMode(otherFragment);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The background is only shown and rotated on the change from hidden to visible, so repeated
     * counts do not restart the rotation. Hiding it clears the animation before setting it to
     * GONE.
     */
    private void showTransferLoading(boolean isShow) {
        if (isShow) {
            if (transferBgImage.getVisibility() != View.VISIBLE) {
                transferBgImage.setVisibility(View.VISIBLE);
                startRotateAnim(getActivity(), transferBgImage);
            }
        } else {
            if (transferBgImage.getVisibility() == View.VISIBLE) {
                transferBgImage.clearAnimation();
                transferBgImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * setAnimation attaches the rotation so it runs when the view next draws, and the loaded
     * animation resource decides how it repeats.
     */
    public void startRotateAnim(Context context, ImageView busyLoading) {
        Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loading_rotate);
        LinearInterpolator interPolator = new LinearInterpolator();//匀速
        rotateAnim.setInterpolator(interPolator);
        busyLoading.setAnimation(rotateAnim);
    }

    /**
     * Delivered on the main thread, so the icons can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LanEvent event) {
        LogUtil.debug("jdoe", "receive LanEvent " + event.isLan);
        updateTransferIcon(event.isLan);
    }

    /**
     * Both images are switched together, so the list icon and the rotating background always
     * belong to the same network mode.
     */
    private void updateTransferIcon(boolean isLan) {
        if (isLan) {
            transferListImage.setImageResource(R.drawable.icon_transfer_tab_lan);
            transferBgImage.setImageResource(R.drawable.icon_transfer_bg_lan);
        } else {
            transferListImage.setImageResource(R.drawable.icon_transfer_tab);
            transferBgImage.setImageResource(R.drawable.icon_transfer_bg);
        }
    }

    /**
     * The success tip appears for every DeleteEvent; its code and result are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeleteEvent event) {
        LogUtil.debug("jdoe", "receive DeleteEvent:" + event.code + ","+event.result);
        showTip(R.drawable.toast_right, R.string.delete_success);
        hideLoadingAnim();
    }

    /**
     * On the main thread, this acts only on download events while the current page's dialog is
     * showing. Events of other transfer types, or events with no dialog showing, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        LogUtil.debug("jdoe", "receive TransferStateEvent:" + event.state);
        // 102: download transfer; 1000: finished; 1040: failed
        if (event.transferType == FileApi.TRANSFER_DOWNLOAD && isSearchShowing()) {
            int status = event.state;
            // On completion the dialog is dismissed and the transfer record is looked up. The file
            // is opened only when exactly one file is selected and its name equals the downloaded
            // file's name. The path is localPath followed directly by fileName, so localPath must
            // already end with a separator.
            if (status == TransferItem.STATE_FINISHED) {
                cancelSearch();
                TransferItem item = TransferDatabase.getInstance(getContext()).queryTransferItem(event.keyName, event.transferType);
                CustomizeFile file = getSingleSelectedFile();
                if (file != null && item.fileName.equals(file.getName())) {
                    FileOpener.openFile(getActivity(), item.localPath + item.fileName);
                }
            } else if (status == TransferItem.STATE_FAILED) {
                cancelSearch();
                ToastUtil.showTextToast("分享失败，请稍后再试");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferCountEvent event) {
        LogUtil.debug("jdoe", "receive TransferringCountEvent:" + event.count);
        // Events that arrive before initView has bound the badge are dropped; initViewData later
        // seeds the count from TransferManager.
        if (uploadIndicator == null) {
            return;
        }
        updateTransferCount(event.count);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileRefreshEvent event) {
        // Only the all page is refreshed, whatever tab is current.
        if (event != null) {
            if (allFragment != null) {
                allFragment.refreshFiles(false);
            }
        }
    }

    /**
     * There are three bands. Above 99 the badge shows "99+"; from 1 to 99 it shows the number;
     * zero or a negative count hides it and stops the rotation. Example: 150 shows "99+", 7 shows
     * "7", and 0 hides the badge.
     */
    private void updateTransferCount(int transferringCount) {
        LogUtil.debug("jdoe", "transferringCount=" + transferringCount);
        if (transferringCount > 99) {
            uploadIndicator.setVisibility(View.VISIBLE);
            uploadIndicator.setText("99+");
            showTransferLoading(true);
        } else if (transferringCount > 0) {
            uploadIndicator.setVisibility(View.VISIBLE);
            uploadIndicator.setText(transferringCount + "");
            showTransferLoading(true);
        } else {
            uploadIndicator.setVisibility(View.GONE);
            uploadIndicator.setText("");
            showTransferLoading(false);
        }
    }

    /**
     * code is a tab code from 2100 to 2500, not a pager position. Until this is called, tabCode
     * is 0 and every per-tab method does nothing. The all tab shows file actions only with no
     * selection and inserts pending new folders. Other tabs hide file actions. Page analytics are
     * sent only while the main activity's current tab type is 2000.
     */
    public void switchTab(int code) {
        // tabCode is stored even without a main activity, so dispatching to pages still works
        // under another host.
        tabCode = code;
        if (mainActivity != null) {
            if (code == 2100) {
                int selectedNum = 0;
                if (allFragment != null) {
                    selectedNum = allFragment.getSelectNumber();
                }
                mainActivity.setFileActionVisible(selectedNum <= 0);
                // Pending new folders are inserted each time the all tab becomes current, and each
                // one only once, because addNewFolders clears the list.
                addNewFolders();
            } else {
                mainActivity.setFileActionVisible(false);
            }
            if (mainActivity.getCurrentTabId() == 2000) {
                reportPageChange(code);
            }
        }
    }

    /**
     * Only stores the target; it takes effect the next time handleFileTarget runs.
     */
    public void setFileTarget(String target) {
        fileTarget = target;
    }

    /**
     * Acts only when the code changes. It ends the previous page, then starts the new one. Going
     * from 2100 to 2300 ends "file.all" and starts "file.video". Repeating the same code reports
     * nothing.
     */
    public void reportPageChange(int code) {
        if (lastTabCode != code) {
            // lastTabCode is updated even for an unknown code, so the following change ends no
            // page. From the starting value of -1, the first call only starts a page.
            switch (lastTabCode) {
                case 2100:
                    LogUpHelper.onPageEnd("file.all");
                    break;
                case 2200:
                    LogUpHelper.onPageEnd("file.picture");
                    break;
                case 2300:
                    LogUpHelper.onPageEnd("file.video");
                    break;
                case 2400:
                    LogUpHelper.onPageEnd("file.document");
                    break;
                case 2500:
                    LogUpHelper.onPageEnd("file.other");
                    break;
                default:
                    break;
            }
            switch (code) {
                case 2100:
                    LogUpHelper.onPageStart("file.all");
                    break;
                case 2200:
                    LogUpHelper.onPageStart("file.picture");
                    break;
                case 2300:
                    LogUpHelper.onPageStart("file.video");
                    break;
                case 2400:
                    LogUpHelper.onPageStart("file.document");
                    break;
                case 2500:
                    LogUpHelper.onPageStart("file.other");
                    break;
                default:
                    break;
            }
            lastTabCode = code;
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment in memory.
     * The switch has only a default branch, so every message goes to the base Handler.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<TabFileFragment> fragmentRef;

        public FragmentHandler(TabFileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            TabFileFragment fragment = fragmentRef.get();
            // Once the fragment has been collected, the message goes only to the base Handler.
            if (fragment == null) {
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

}
