/*
 * Lets the user change two linked auto-update preferences, automatic download and automatic
 * install, shown as two checkboxes. The checkboxes never respond to touches themselves; taps land
 * on overlay mask views, which work out the requested pair of values and pass both to the
 * presenter behind a loading indicator. The presenter answers through onAutoUpdateSet or
 * showSettingError, and only onAutoUpdateSet changes the boxes. The two handlers keep install from
 * being on while download is off.
 */
package xyz.britetra.space.ui.mine;

import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.presenter.AutoUpdatePresenter;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.view.TitleBarWithSelect;

public class AutoUpdateSettingActivity extends AbsActivity<AutoUpdatePresenter.AutoUpdateView, AutoUpdatePresenter> implements AutoUpdatePresenter.AutoUpdateView {

    private TitleBarWithSelect titleBar;
    private CheckBox downloadCheckBox, installCheckBox;
    private View downloadMask, installMask;
    /**
     * Set by whichever mask was tapped last, so the shared result callback can tell an install
     * toggle from a download toggle.
     */
    private boolean isInstallSwitchClicked = false;


    @Override
    public void initView() {
        setContentView(R.layout.activity_auto_update_setting);
        titleBar = findViewById(R.id.title_bar);
        downloadCheckBox = findViewById(R.id.checkbox_download);
        installCheckBox = findViewById(R.id.checkbox_install);
        downloadMask = findViewById(R.id.mask_check_download);
        installMask = findViewById(R.id.mask_check_install);
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void showSettings() {
        titleBar.setTitle(getResources().getString(R.string.auto_update));
        downloadCheckBox.setChecked(AutoUpdatePrefs.isAutoDownload(this));
        installCheckBox.setChecked(AutoUpdatePrefs.isAutoInstall(this));
    }

    @Override
    public void bindListeners() {
        // With the boxes disabled, a tap cannot flip them locally, so they only change when the
        // presenter confirms the new values.
        downloadCheckBox.setEnabled(false);
        installCheckBox.setEnabled(false);
        downloadMask.setOnClickListener(view -> {
            isInstallSwitchClicked = false;
            showLoading("");
            boolean autoUpdate = AutoUpdatePrefs.isAutoInstall(this);
            // Turning download off also forces install off: with download checked and install on,
            // this sends (false, false).
            if (downloadCheckBox.isChecked()) {
                autoUpdate = false;//不自动更新了，自动更新按钮也是“关闭”
            }
            presenter.setAutoUpdate(!downloadCheckBox.isChecked(), autoUpdate);
        });
        installMask.setOnClickListener(view -> {
            isInstallSwitchClicked = true;
            showLoading("");
            boolean autoDownload = AutoUpdatePrefs.isAutoDownload(this);
            // Turning install on also forces download on: with install unchecked and download off,
            // this sends (true, true).
            if (!installCheckBox.isChecked()) {
                autoDownload = true;//自动更新了那么必须是“自动下载”，默认按钮也是“开启”
            }
            presenter.setAutoUpdate(autoDownload, !installCheckBox.isChecked());
        });
    }

    @Override
    public void onAutoUpdateSet(boolean downloadChecked, boolean installChecked) {
        dismissLoading();
        downloadCheckBox.setChecked(downloadChecked);
        installCheckBox.setChecked(installChecked);

        // Only install toggles send an analytics event, and the flag is cleared so a later
        // download toggle is not logged as one.
        if (isInstallSwitchClicked) {
            LogUpHelper.onEvent(this, installChecked ? "mine.click.autoUpdate" : "mine.click.closeAutoUpdate");
            isInstallSwitchClicked = false;
        }
    }

    @Override
    public void showSettingError() {
        dismissLoading();
        // The boxes keep their earlier state, because nothing toggled them before this failure.
        showImageTextToast(R.drawable.toast_refuse, R.string.setting_fail);
    }

    @Override
    public AutoUpdatePresenter createPresenter() {
        return new AutoUpdatePresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUpHelper.onPageStart("mine.autoUpdateSetting");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUpHelper.onPageEnd("mine.autoUpdateSetting");
    }
}
