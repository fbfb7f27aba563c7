/*
 * Shows a full-screen preview of a screenshot whose file path arrives in the launching intent's
 * "screen_shot_path" extra, and records that path through AlarmDbUtil. The screenShotPath field is
 * shared state: handleIntent sets it, and showPreview and onClick read it. Tapping the background
 * closes the screen, while share and feedback hand the path on and then close.
 */
package xyz.britetra.space.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.presenter.StubPresenter;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.ImageLoader;
import xyz.britetra.space.util.file.FileOpener;

public class ScreenShotActivity extends AbsActivity<Object, StubPresenter> implements BaseView, View.OnClickListener {
    private RelativeLayout container;
    private ImageView preview;
    private ImageButton shareButton;
    private ImageButton feedbackButton;
    private String screenShotPath;

    @Override
    public void initView() {
        setContentView(R.layout.activity_screen_shot);
        container = findViewById(R.id.screen_shot_container);
        preview = findViewById(R.id.screen_shot_preview);
        shareButton = findViewById(R.id.share);
        feedbackButton = findViewById(R.id.feedback);
    }

    @Override
    public void initData() {
        handleIntent(getIntent());
    }

    @Override
    public void loadData() {
        showPreview();
    }

    @Override
    public void bindListeners() {
        container.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
    }

    @Override
    public StubPresenter createPresenter() {
        return new StubPresenter();
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    private void handleIntent(Intent intent) {
        // This is called with getIntent() from initData, so the fallback changes nothing there; a
        // null result still skips the block below.
        if (intent == null) {
            intent = getIntent();
        }
        // Without the extra, screenShotPath stays null and AlarmDbUtil is not updated.
        if (intent != null && intent.hasExtra("screen_shot_path")) {
            screenShotPath = intent.getStringExtra("screen_shot_path");
            AlarmDbUtil.setScreenShotPath(screenShotPath);
        }
    }

    private void showPreview() {
        // If the path is missing or the file no longer exists, nothing is loaded and the preview
        // keeps whatever the layout defines.
        if (preview != null && screenShotPath != null && CustomizeFileMapper.exists(screenShotPath)) {
            ImageLoader.loadImage(screenShotPath, preview);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Clicks from any other view id fall through the switch and do nothing.
            switch (v.getId()) {
                case R.id.screen_shot_container:
                    finish();
                    break;
                case R.id.share:
                    // Each action passes the same path that was previewed, then finishes so this
                    // overlay does not remain behind the next screen.
                    FileOpener.openFile(this, screenShotPath);
                    finish();
                    break;
                case R.id.feedback:
                    FeedBackActivity.start(this, screenShotPath);
                    finish();
                    break;
            }
        }
    }
}
