/*
 * readIntentData sets mediaType, the preferred folder name, an optional ready bucket and the
 * target folder uuid from the top of the JSON "path" stack. loadData either shows that bucket at
 * once or runs LocalMediaLoader, whose callback gives all buckets; the one named bucketName is
 * shown, otherwise the first. Selection is kept on each LocalMediaUpItem, so getSelectedItems
 * rescans the adapter's items and the button count is recomputed after every change. upload hands
 * each selected file to TransferManager.upload with folder and then closes.
 */
package xyz.britetra.space.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.LocalMediaSelectAdapter;
import xyz.britetra.space.adapter.PictureAlbumDirectoryAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.presenter.NoViewPresenter;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.util.LocalMediaLoader;
import xyz.britetra.space.view.TitleBarWithSelect;

/**
 * Picks pictures (mediaType 1), videos (2) or documents (3) on the phone and uploads them into the
 * box folder on top of the stack given as "path" (the root when it is empty). The items come from
 * the album in "imagelist", or are loaded here, when the album's folders can be switched from the
 * title. Once the uploads are queued the screen returns result 11.
 */
public class LocalMediaSelectActivity extends AbsActivity<Object, NoViewPresenter> {
    /**
     * A stack top equal to this leaves folder null, the same as an empty path.
     */
    private static final String ROOT_UUID = "00000000-0000-0000-0000-000000000000";

    private TitleBarWithSelect titleBar;
    private RecyclerView mediaList;
    private RecyclerView folderList;
    private TextView emptyView;
    private Button uploadButton;
    private LocalMediaSelectAdapter adapter;
    private PictureAlbumDirectoryAdapter folderAdapter;
    private int mediaType;
    private String bucketName;
    private PhotoUpImageBucket bucket;
    /**
     * Null when path is empty or its top is ROOT_UUID; otherwise the uuid on top of the stack.
     */
    private UUID folder;

    @Override
    public NoViewPresenter createPresenter() {
        return new NoViewPresenter();
    }

    @Override
    public void readIntentData() {
        Intent intent = getIntent();
        // Pictures when no mediaType extra is given.
        mediaType = intent.getIntExtra("mediaType", 1);
        bucketName = intent.getStringExtra("bucketName");
        bucket = (PhotoUpImageBucket) intent.getSerializableExtra("imagelist");
        String path = intent.getStringExtra("path");
        if (!TextUtils.isEmpty(path)) {
            // The stack arrives as JSON and only its top is used; an empty or unparsed stack
            // leaves folder null.
            ArrayStack<UUID> stack = new Gson().fromJson(path, new TypeToken<ArrayStack<UUID>>() {
            }.getType());
            if (stack != null && !stack.empty() && !ROOT_UUID.equals(stack.peek().toString())) {
                folder = stack.peek();
            }
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_local_media_select);
        titleBar = findViewById(R.id.title_bar);
        mediaList = findViewById(R.id.media_list);
        folderList = findViewById(R.id.media_folder_list);
        emptyView = findViewById(R.id.media_empty);
        uploadButton = findViewById(R.id.media_upload);
    }

    @Override
    public void initData() {
        adapter = new LocalMediaSelectAdapter(this, mediaType);
        // Documents (3) are listed one per row; pictures and videos use a four-column grid.
        mediaList.setLayoutManager(mediaType == 3 ? new LinearLayoutManager(this) : new GridLayoutManager(this, 4));
        mediaList.setAdapter(adapter);
        folderAdapter = new PictureAlbumDirectoryAdapter(this);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(folderAdapter);
        // The button starts disabled with a count of 0 before any item exists.
        showSelected(0);
    }

    @Override
    public void loadData() {
        // A bucket passed in skips loading, and the folder list is never filled on this path.
        if (bucket != null) {
            showItems(bucket.getBucketName(), bucket.getImageList());
            return;
        }
        LocalMediaLoader loader = LocalMediaLoader.newInstance();
        loader.init(this, mediaType);
        loader.setCreateAll(true);
        loader.setAlbumListListener((buckets, allItems) -> {
            dismissLoading();
            // Example: buckets Camera and Screenshots with bucketName "Screenshots" show
            // Screenshots; with no match or a null bucketName, Camera. The loop doesn't stop, so
            // with repeated names the last match wins.
            PhotoUpImageBucket shown = buckets.isEmpty() ? null : buckets.get(0);
            for (PhotoUpImageBucket found : buckets) {
                if (found.getBucketName() != null && found.getBucketName().equals(bucketName)) {
                    shown = found;
                }
            }
            if (shown != null) {
                // Marks the shown bucket for the folder list.
                shown.setChecked(true);
            }
            folderAdapter.setFolders(buckets);
            // An empty album gives the default title for the media type and an empty list.
            showItems(shown == null ? null : shown.getBucketName(), shown == null ? new ArrayList<>() : shown.getImageList());
        });
        loader.execute(false);
        showLoading(null);
    }

    @Override
    public void bindListeners() {
        // Every toggle rescans all items for the count.
        adapter.setOnItemSelectListener((item, position, checked) -> showSelected(getSelectedItems().size()));
        folderAdapter.setOnFolderClickListener((folderName, images) -> {
            folderList.setVisibility(View.GONE);
            showItems(folderName, images);
        });
        findViewById(R.id.title_bar_title).setOnClickListener(v -> {
            // A title tap opens or closes the folder list only when there are folders to pick.
            if (folderAdapter.getItemCount() > 0) {
                folderList.setVisibility(folderList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        uploadButton.setOnClickListener(v -> upload());
    }

    private void showItems(String name, List<LocalMediaUpItem> items) {
        if (name != null) {
            titleBar.setTitle(name);
        } else {
            titleBar.setTitle(mediaType == 1 ? R.string.local_media_pictures
                    : mediaType == 2 ? R.string.local_media_videos : R.string.local_media_documents);
        }
        // Flags on the outgoing items are cleared so switching folders carries no selection over.
        for (LocalMediaUpItem item : adapter.items) {
            item.setSelected(false);
        }
        adapter.items = items;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Recounted because the new list may already hold selected items.
        showSelected(getSelectedItems().size());
    }

    private List<LocalMediaUpItem> getSelectedItems() {
        List<LocalMediaUpItem> selected = new ArrayList<>();
        for (LocalMediaUpItem item : adapter.items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    private void showSelected(int count) {
        // Example: two selected gives an enabled button showing 2; none disables it.
        uploadButton.setEnabled(count > 0);
        uploadButton.setText(getString(R.string.local_media_upload, count));
    }

    private void upload() {
        List<LocalMediaUpItem> selected = getSelectedItems();
        for (LocalMediaUpItem item : selected) {
            // Each file is queued separately into the same folder.
            TransferManager.getInstance(this).upload(new File(item.getMediaPath()), folder);
        }
        showToast(R.string.local_media_queued);
        setResult(11);
        finish();
    }
}
