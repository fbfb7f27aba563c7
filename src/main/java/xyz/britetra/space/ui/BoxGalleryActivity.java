/*
 * Keeps a paged grid in step with PicturePresenter. loadPage asks for PAGE_SIZE pictures and sets
 * loading, and only onFilesLoaded or onLoadFailed clears it, so at most one page request started
 * here is outstanding. Page 1 replaces the adapter's items and later pages are appended; page and
 * totalPages record where the next scroll-to-bottom load starts. The selection lives in the
 * presenter's selectedFiles, and onSelectionChanged mirrors its count into the title and the
 * selection dialog. Thumbnails from ThumbnailManager and download states from the event bus
 * refresh single cells or the dialog.
 */
package xyz.britetra.space.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.BoxGalleryAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.presenter.PicturePresenter;
import xyz.britetra.space.sync.ThumbnailManager;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.view.TitleBarWithSelect;
import xyz.britetra.space.view.dialog.select.SelectDialog;

/**
 * The pictures on the box in use, in a grid of thumbnails, a page at a time as the grid scrolls.
 * A tap opens a picture; the check in a corner selects it, and the selection bar downloads, shares,
 * renames, moves, copies or deletes the selected pictures.
 */
public class BoxGalleryActivity extends AbsActivity<PicturePresenter.PictureListView, PicturePresenter>
        implements PicturePresenter.PictureListView, SelectDialog.ItemListener, SelectDialog.FooterListener {
    /**
     * Pictures asked for per request, so each scroll to the bottom grows the grid by up to this
     * many cells.
     */
    private static final int PAGE_SIZE = 60;

    private TitleBarWithSelect titleBar;
    private RecyclerView galleryList;
    private TextView statusView;
    private ViewGroup bottomContainer;
    private BoxGalleryAdapter adapter;
    private SelectDialog selectDialog;
    /**
     * Last page loaded, taken from startIndex in onFilesLoaded; the scroll listener asks for page
     * + 1.
     */
    private int page;
    /**
     * Page count from PageInfo, or the current page when the total is unknown, which stops further
     * loads on scroll.
     */
    private int totalPages;
    /**
     * True from loadPage until a load callback arrives; while it is set loadPage does nothing, so
     * the many onScrolled calls at the bottom edge don't stack requests.
     */
    private boolean loading;

    @Override
    public PicturePresenter createPresenter() {
        return new PicturePresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_box_gallery);
        titleBar = findViewById(R.id.title_bar);
        galleryList = findViewById(R.id.gallery_list);
        statusView = findViewById(R.id.gallery_status);
        bottomContainer = findViewById(R.id.gallery_bottom);
        adapter = new BoxGalleryAdapter(this);
        // Four thumbnails per row.
        galleryList.setLayoutManager(new GridLayoutManager(this, 4));
        galleryList.setAdapter(adapter);
    }

    @Override
    public void initDialog() {
        selectDialog = new SelectDialog(this, null);
        selectDialog.setItemListener(this);
        selectDialog.setFooterListener(this);
    }

    @Override
    public void registerEventBus() {
        EventBusUtil.register(this);
    }

    @Override
    public void setTitleText() {
        titleBar.setTitle(R.string.gallery_title);
    }

    @Override
    public void loadData() {
        loadPage(1);
    }

    @Override
    public void bindListeners() {
        adapter.setItemClickListener((file, position) -> FilePreviewActivity.start(this, file));
        adapter.setSelectionListener((file, position, isSelected) -> presenter.toggleSelection(file, isSelected));
        galleryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false only at the bottom edge; with page 3 of 5
                // loaded, page 4 is asked for, and with 5 of 5 nothing is.
                if (!recyclerView.canScrollVertically(1) && page < totalPages) {
                    loadPage(page + 1);
                }
            }
        });
        // Each cell whose file id equals the finished thumbnail's uuid is redrawn with the
        // "refresh_thumb" payload, so only that cell rebinds; a uuid matching no item changes
        // nothing.
        ThumbnailManager.getInstance().setListener(uuid -> {
            for (int i = 0; i < adapter.items.size(); i++) {
                if (uuid.equals(adapter.items.get(i).getId())) {
                    adapter.notifyItemChanged(i, "refresh_thumb");
                }
            }
        });
    }

    private void loadPage(int next) {
        if (!loading) {
            loading = true;
            presenter.loadPictures(this, next, PAGE_SIZE);
        }
    }

    @Override
    public void onFilesLoaded(List<CustomizeFile> files, int startIndex, PageInfo pageInfo) {
        loading = false;
        // Example: startIndex 2 with a total of 7 gives page 2 and totalPages 7; a null PageInfo
        // or total gives totalPages 2, so scrolling fetches no more.
        page = startIndex;
        totalPages = pageInfo == null || pageInfo.getTotal() == null ? startIndex : pageInfo.getTotal();
        // Page 1 is a fresh load, on open or after a change, so the old items are dropped instead
        // of appended to.
        if (startIndex == 1) {
            adapter.items.clear();
        }
        adapter.items.addAll(files);
        adapter.notifyDataSetChanged();
        // The empty text is set each time because onLoadFailed may have put the failure text in
        // the same view.
        statusView.setText(R.string.gallery_empty);
        statusView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFailed() {
        loading = false;
        // A failed later page keeps the grid already shown; the failure text appears only when
        // nothing is shown.
        if (adapter.items.isEmpty()) {
            statusView.setText(R.string.gallery_failed);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectionChanged(int selectedFiles) {
        if (selectedFiles > 0) {
            titleBar.setTitle(getString(R.string.select_count, selectedFiles));
            selectDialog.showSelected(selectedFiles);
        } else {
            titleBar.setTitle(R.string.gallery_title);
            selectDialog.dismiss();
        }
    }

    /**
     * A picture deleted, renamed or moved reloads the grid.
     */
    @Override
    public void onServiceResult(boolean ok, String function) {
        // Download, share and copy results are skipped, keeping the current grid and selection;
        // any other successful function clears the selection and reloads from page 1.
        if (ok && !"download_file".equals(function) && !"share_file".equals(function) && !"copy_file".equals(function)) {
            presenter.clearSelection();
            loadPage(1);
        }
    }

    /**
     * A download from the selection bar ended: the wait ends, and a saved picture is told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        // The path passed is built from the event's fileName in the download directory; any state
        // other than finished passes null.
        if (event.transferType == FileApi.TRANSFER_DOWNLOAD && selectDialog.isShowing()) {
            selectDialog.showFile(event.state == TransferItem.STATE_FINISHED
                    ? new File(TransferManager.getDownloadDir(this), event.fileName).getPath() : null, false);
        }
    }

    @Override
    public void onSearchResult(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo) {
    }

    @Override
    public List<CustomizeFile> getSelectedFiles() {
        // The presenter's own list is returned, not a copy, so the dialog acts on the live
        // selection.
        return presenter.selectedFiles;
    }

    @Override
    public void setBottomView(View view, boolean visible) {
        // The footer view given replaces whatever was shown before; visible only decides whether
        // the container shows.
        bottomContainer.removeAllViews();
        bottomContainer.addView(view);
        bottomContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public ArrayStack<UUID> getSelectedUuids() {
        return null;
    }

    @Override
    public void onSelectResult(boolean ok, UUID uuid, Boolean copy, ArrayStack<UUID> uuidStack, List<UUID> uuids) {
    }

    @Override
    public void onFolderCreated(UUID uuid) {
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Back first clears a selection.
     */
    @Override
    public void onBackPressed() {
        if (presenter.selectedFiles.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // Cells read the flag on each CustomizeFile, so those flags are reset and redrawn with the
        // "refresh_selected" payload before the presenter's selection is cleared.
        for (CustomizeFile file : adapter.items) {
            file.setSelected(false);
        }
        adapter.notifyItemRangeChanged(0, adapter.items.size(), "refresh_selected");
        presenter.clearSelection();
    }

    @Override
    protected void onDestroy() {
        // ThumbnailManager is shared, so the listener holding this activity and its adapter is
        // removed and pending thumbnails cancelled before the screen goes.
        ThumbnailManager.getInstance().setListener(null);
        ThumbnailManager.getInstance().cancelAll();
        EventBusUtil.unregister(this);
        super.onDestroy();
    }
}
