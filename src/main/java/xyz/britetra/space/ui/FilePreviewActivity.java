/*
 * start packs the file's fields into extras, readIntentData reads them back and closes the screen
 * when name or uuid is missing, and initData and loadData then return early. loadData chooses
 * between a copy already in the download directory and fetching one: pictures go through
 * ImageDownloadPresenter when a gateway is known, everything else through
 * TransferManager.download. Completion comes back as a TransferStateEvent matched on the uuid, or
 * as onImageDownloaded from the presenter, and leads to the image view or to open().
 */
package xyz.britetra.space.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.presenter.ImageDownloadPresenter;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.ImageLoader;
import xyz.britetra.space.util.file.FileOpener;
import xyz.britetra.space.view.TitleBarWithSelect;

/**
 * Previews the box file named by the extras name, path, uuid, size, md5 and time. The file is
 * downloaded to the phone unless it is there already; a picture is then shown, a video plays in
 * VideoPlayerActivity and anything else opens in the app the system picks. A picture not on the phone
 * is shown in the compressed form the box makes, or downloaded whole when the box makes none.
 */
public class FilePreviewActivity extends AbsActivity<ImageDownloadPresenter.ImageDownloadView, ImageDownloadPresenter>
        implements ImageDownloadPresenter.ImageDownloadView {
    private ImageView previewImage;
    private View infoContainer;
    private TextView statusView;
    private Button openButton;
    private String name;
    private String path;
    private String uuid;
    private long size;
    private long time;
    /**
     * Download directory plus the file name; stays null when the extras were incomplete, which
     * loadData checks.
     */
    private File localFile;

    public static void start(Context context, CustomizeFile file) {
        Intent intent = new Intent(context, FilePreviewActivity.class);
        intent.putExtra("name", file.getName());
        intent.putExtra("path", file.getPath());
        intent.putExtra("uuid", file.getId());
        intent.putExtra("size", file.getSize());
        intent.putExtra("md5", file.getMd5());
        intent.putExtra("time", file.getTimestamp());
        context.startActivity(intent);
    }

    @Override
    public ImageDownloadPresenter createPresenter() {
        return new ImageDownloadPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_file_preview);
        previewImage = findViewById(R.id.preview_image);
        infoContainer = findViewById(R.id.preview_info);
        statusView = findViewById(R.id.preview_status);
        openButton = findViewById(R.id.preview_open);
    }

    @Override
    public void readIntentData() {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        path = intent.getStringExtra("path");
        uuid = intent.getStringExtra("uuid");
        size = intent.getLongExtra("size", 0);
        time = intent.getLongExtra("time", 0);
        // finish does not end the calls that follow, so initData and loadData guard on the same
        // fields.
        if (name == null || uuid == null) {
            finish();
        }
    }

    @Override
    public void initData() {
        if (name == null || uuid == null) {
            return;
        }
        localFile = new File(TransferManager.getDownloadDir(this), name);
        ((TitleBarWithSelect) findViewById(R.id.title_bar)).setTitle(name);
        ((ImageView) findViewById(R.id.preview_icon)).setImageResource(CustomizeFileMapper.getIconResource(
                CustomizeFileMapper.getDocType(name.substring(name.lastIndexOf('.') + 1))));
        ((TextView) findViewById(R.id.preview_name)).setText(name);
        ((TextView) findViewById(R.id.preview_desc)).setText(getString(R.string.preview_desc,
                FormatUtil.formatSize(size, "%.1f"), FormatUtil.formatTime(time, "yyyy-MM-dd HH:mm"), path == null ? "/" : path));
    }

    @Override
    public void registerEventBus() {
        EventBusUtil.register(this);
    }

    @Override
    public void loadData() {
        if (localFile == null) {
            return;
        }
        // A file of the same name counts as present only when its length equals the box's size, so
        // a 524288-byte partial copy of a 1048576-byte file is fetched again.
        if (localFile.exists() && localFile.length() == size) {
            show();
        } else {
            statusView.setText(R.string.preview_downloading);
            // Open stays hidden while fetching; show() brings it back.
            openButton.setVisibility(View.GONE);
            GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(this);
            // A picture with no GatewayCommunicationBase falls back to a plain download like any
            // other file.
            if (comm != null && CustomizeFileMapper.getMimeType(name).startsWith("image/")) {
                // The remote path joins the folder path, or "/" when null, and the name with no
                // separator added.
                presenter.downloadImage(comm.getBoxUuid(), comm.getBoxBind(), name, (path == null ? "/" : path) + name, size, uuid);
            } else {
                TransferManager.getInstance(this).download(uuid, name, size);
            }
        }
    }

    @Override
    public void onImageDownloaded(String imageName, boolean original) {
        // Views are touched only inside runOnUiThread, so this callback may come from any thread.
        runOnUiThread(() -> {
            statusView.setText(null);
            infoContainer.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(FileApi.getThumbImagePath(this, uuid), previewImage, R.drawable.icon_box_gallery_default);
        });
    }

    @Override
    public void bindListeners() {
        openButton.setOnClickListener(v -> open());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        // A download belongs to this screen when its keyName equals the file's uuid; uploads and
        // other files are ignored.
        if (event.transferType != FileApi.TRANSFER_DOWNLOAD || !event.keyName.equals(uuid)) {
            return;
        }
        // Waiting and running states change nothing here.
        if (event.state == TransferItem.STATE_FINISHED) {
            show();
        } else if (event.state == TransferItem.STATE_FAILED) {
            statusView.setText(R.string.preview_failed);
        }
    }

    /**
     * The file is on the phone: a picture is shown in place, anything else is opened.
     */
    private void show() {
        statusView.setText(null);
        openButton.setVisibility(View.VISIBLE);
        if (CustomizeFileMapper.getMimeType(name).startsWith("image/")) {
            infoContainer.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(localFile.getPath(), previewImage, R.drawable.icon_box_gallery_default);
        } else {
            // A non-picture opens as soon as it is on the phone, with no tap on Open needed.
            open();
        }
    }

    private void open() {
        // Videos go to VideoPlayerActivity with the local path; anything else is handed to
        // FileOpener.
        if (CustomizeFileMapper.getMimeType(name).startsWith("video/")) {
            VideoPlayerActivity.start(this, name, localFile.getPath(), uuid);
        } else {
            FileOpener.openFile(this, localFile.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregister(this);
        super.onDestroy();
    }
}
