package xyz.britetra.space.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.BoxGalleryAdapter;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.presenter.PicturePresenter;
import xyz.britetra.space.sync.ThumbnailManager;
import xyz.britetra.space.view.TitleBarWithSelect;

/**
 * The pictures on the box in use, in a grid of thumbnails, a page at a time as the grid scrolls.
 * A tap opens a picture; the check in a corner selects it.
 */
public class BoxGalleryActivity extends AbsActivity<PicturePresenter.PictureListView, PicturePresenter>
        implements PicturePresenter.PictureListView {
    private static final int PAGE_SIZE = 60;

    private TitleBarWithSelect titleBar;
    private RecyclerView galleryList;
    private TextView statusView;
    private BoxGalleryAdapter adapter;
    private int page;
    private int totalPages;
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
        adapter = new BoxGalleryAdapter(this);
        galleryList.setLayoutManager(new GridLayoutManager(this, 4));
        galleryList.setAdapter(adapter);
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
                if (!recyclerView.canScrollVertically(1) && page < totalPages) {
                    loadPage(page + 1);
                }
            }
        });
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
        page = startIndex;
        totalPages = pageInfo == null || pageInfo.getTotal() == null ? startIndex : pageInfo.getTotal();
        if (startIndex == 1) {
            adapter.items.clear();
        }
        adapter.items.addAll(files);
        adapter.notifyDataSetChanged();
        statusView.setText(R.string.gallery_empty);
        statusView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFailed() {
        loading = false;
        if (adapter.items.isEmpty()) {
            statusView.setText(R.string.gallery_failed);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectionChanged(int selectedFiles) {
        if (selectedFiles > 0) {
            titleBar.setTitle(getString(R.string.select_count, selectedFiles));
        } else {
            titleBar.setTitle(R.string.gallery_title);
        }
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
        for (CustomizeFile file : adapter.items) {
            file.setSelected(false);
        }
        adapter.notifyItemRangeChanged(0, adapter.items.size(), "refresh_selected");
        presenter.clearSelection();
    }

    @Override
    protected void onDestroy() {
        ThumbnailManager.getInstance().setListener(null);
        ThumbnailManager.getInstance().cancelAll();
        super.onDestroy();
    }
}
