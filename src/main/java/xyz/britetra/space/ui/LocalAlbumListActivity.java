/*
 * Shows the device's local media folders of one media type in a vertical list, loaded in the
 * background by LocalMediaLoader. mediaType defaults to 1 when the caller passes none, and the
 * optional path is handed to the adapter unchanged. The loader's callback appends the folders to
 * the adapter and, when none are found, swaps the list for an empty-state layout. A result code of
 * 11 from a screen opened from this list finishes this activity as well.
 */
package xyz.britetra.space.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.LocalAlbumListAdapter;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.presenter.NoViewPresenter;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.LocalMediaLoader;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.TitleBarWithSelect;

/**
 * 本地相册文件夹列表
 */
public class LocalAlbumListActivity extends AbsActivity<Object, NoViewPresenter> implements BaseView {

    private LocalAlbumListAdapter adapter;
    private TitleBarWithSelect titleBar;
    private RecyclerView recyclerView;
    /**
     * The same list instance is given to the adapter, whose buckets field receives the loaded
     * folders.
     */
    private List<PhotoUpImageBucket> albums = new ArrayList<>(); //当前相册文件夹
    private RelativeLayout emptyLayout;
    private int mediaType;//媒体类型
    private String path;

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_local_album_list);

        titleBar = findViewById(R.id.title_bar);
        recyclerView = findViewById(R.id.rv_local_albums);

    }

    @Override
    public void readIntentData() {
        Intent intent = getIntent();
        mediaType = intent.getIntExtra("mediaType", 1);
        if (intent.hasExtra("path")){
            path = intent.getStringExtra("path");
        }
    }

    @Override
    public void initData() {
        titleBar.setTitle(R.string.select_album);

        // emptyLayout is looked up here rather than in initView; it must be set before the loader
        // callback can run.
        emptyLayout = findViewById(R.id.layout_no_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        adapter = new LocalAlbumListAdapter(this, albums, mediaType,path);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
                new LineItemDecoration(RecyclerView.VERTICAL,
                        Math.round(getResources().getDimension(R.dimen.dp_1)), getResources().getColor(R.color.white_fff7f7f9)));
        LocalMediaLoader loader = LocalMediaLoader.newInstance();
        loader.init(this,mediaType);
        loader.setCreateAll(true);
        // The callback hides the loading view, appends the folders and, for an empty result, hides
        // the recycler and shows emptyLayout.
        loader.setAlbumListListener((list, allMedias) -> {
            dismissLoading();
            adapter.buckets.addAll(list);
            adapter.notifyDataSetChanged();
            if (list.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        });
        // Loading is shown right after the load starts and is dismissed in the callback above.
        loader.execute(false);
        showLoading(null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Result code 11 closes this folder list too, so the caller returns past both screens.
        if (resultCode == 11){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public NoViewPresenter createPresenter() {
        return new NoViewPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause to time the page.
        LogUpHelper.onPageStart("file.chosePhoto");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUpHelper.onPageEnd("file.chosePhoto");
    }
}
