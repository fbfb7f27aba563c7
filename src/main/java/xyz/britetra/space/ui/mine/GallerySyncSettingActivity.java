/*
 * Shows the gallery sync settings as four checkboxes (pictures, videos, background sync, mobile
 * data) backed by AutoUpdatePrefs. bindData loads each box from its stored preference.
 * bindListeners attaches handlers that log an analytics event and write the new value back. For
 * the picture and video boxes only, the handler also asks GallerySyncPresenter to update the sync
 * task. Page start and end are logged in onResume and onPause.
 */
package xyz.britetra.space.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.presenter.GallerySyncPresenter;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.view.TitleBarWithSelect;

public class GallerySyncSettingActivity extends AbsActivity<Object, GallerySyncPresenter> implements BaseView {

    private TitleBarWithSelect titleBar;
    private CheckBox syncPictureCheckBox;
    private CheckBox syncVideoCheckBox;
    private CheckBox syncBackgroundCheckBox;
    private CheckBox syncMobileDataCheckBox;

    /**
     * Starts this screen from the given context with no extras; all of its state comes from the
     * stored preferences.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, GallerySyncSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_gallery_sync_setting);
        titleBar = findViewById(R.id.title_bar);
        syncPictureCheckBox = findViewById(R.id.checkbox_sync_picture);
        syncVideoCheckBox = findViewById(R.id.checkbox_sync_video);
        syncBackgroundCheckBox = findViewById(R.id.checkbox_sync_background);
        syncMobileDataCheckBox = findViewById(R.id.checkbox_sync_mobile_data);
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void bindData() {
        // The boxes are set here from stored values. CheckBox.setChecked fires an attached
        // OnCheckedChangeListener when the state changes, so this must run before bindListeners,
        // or the initial load would log click events and rewrite the preferences.
        titleBar.setTitle(R.string.gallery_sync);
        syncPictureCheckBox.setChecked(AutoUpdatePrefs.isImageSyncEnabled(getApplicationContext()));
        syncVideoCheckBox.setChecked(AutoUpdatePrefs.isVideoSyncEnabled(getApplicationContext()));

        syncBackgroundCheckBox.setChecked(AutoUpdatePrefs.isSyncBackgroundEnabled(getApplicationContext()));
        syncMobileDataCheckBox.setChecked(AutoUpdatePrefs.isSyncMobileDataEnabled(getApplicationContext()));
    }

    @Override
    public void bindListeners() {
        // Picture and video toggles change what gets synced, so after the flag is saved the
        // presenter is asked to update the sync task; the save happens before the presenter call.
        syncPictureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LogUpHelper.onEvent(GallerySyncSettingActivity.this,isChecked? "mine.click.synPhoto":"mine.click.closePhoto");
            AutoUpdatePrefs.setSyncPictureEnabled(GallerySyncSettingActivity.this.getApplicationContext(), isChecked);
            presenter.updateSyncTask(getApplicationContext());
        });

        syncVideoCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LogUpHelper.onEvent(GallerySyncSettingActivity.this,isChecked? "mine.click.synVideo":"mine.click.closeVideo");
            AutoUpdatePrefs.setSyncVideoEnabled(GallerySyncSettingActivity.this.getApplicationContext(), isChecked);
            presenter.updateSyncTask(getApplicationContext());
        });
        // Background and mobile-data toggles only log an event and persist the flag; unlike the
        // two above they do not call updateSyncTask.
        syncBackgroundCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LogUpHelper.onEvent(GallerySyncSettingActivity.this,isChecked? "mine.click.synBackground":
                    "mine.click.closeBackground");
            AutoUpdatePrefs.setSyncBackgroundEnabled(GallerySyncSettingActivity.this.getApplicationContext(), isChecked);
        });
        syncMobileDataCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LogUpHelper.onEvent(GallerySyncSettingActivity.this,isChecked? "mine.click.synPhoneData":
                    "mine.click.closePhoneData");
            AutoUpdatePrefs.setSyncMobileDataEnabled(GallerySyncSettingActivity.this.getApplicationContext(), isChecked);
        });
    }

    @Override
    public GallerySyncPresenter createPresenter() {
        return new GallerySyncPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period is
        // logged as one page view.
        LogUpHelper.onPageStart("mine.photoUpdateSetting");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUpHelper.onPageEnd("mine.photoUpdateSetting");
    }
}
