/*
 * Holds the app-update details cached in preferences and starts a package download from them.
 * loadApkInfo copies the stored version, size, URL, checksum and description into fields. It sets
 * update by comparing the stored version with the installed one. The getters return whatever the
 * last load or setter left. downloadApk reloads first, so it acts on the current preference
 * values.
 */
package xyz.britetra.space.presenter;

import android.text.TextUtils;

import java.io.File;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.network.platform.AppDownloadCallback;
import xyz.britetra.space.network.platform.FeedbackHelper;
import xyz.britetra.space.util.VersionUtils;

public class UpdatePresenter extends BasePresenter<Object> {
    private PreferenceHelper database;

    private boolean update = false;
    /**
     * These null and empty defaults are what callers see before loadApkInfo runs.
     */
    private Long apkSize = null;
    private String downloadUrl = "";
    private String md5 = "";
    private String newestVersion = "";
    private String updateDescription = "";

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Long getApkSize() {
        return apkSize;
    }

    public void setApkSize(Long apkSize) {
        this.apkSize = apkSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public void setNewestVersion(String newestVersion) {
        this.newestVersion = newestVersion;
    }

    public String getUpdateDescription() {
        return updateDescription;
    }

    public void setUpdateDescription(String updateDescription) {
        this.updateDescription = updateDescription;
    }

    public void loadApkInfo() {
        // If the helper instance is null, every field keeps its previous value.
        database = PreferenceHelper.getInstance(context);
        if (database != null) {
            String version = database.getString("apk_version");
            // Compares the stored version with the installed app version; the stored version also
            // becomes newestVersion.
            setUpdate(VersionUtils.isNewerVersion(version, VersionUtils.getAppVersion(context)));
            setApkSize(database.getLong("apk_size"));
            setDownloadUrl(database.getString("apk_download_url"));
            setMd5(database.getString("apk_md5"));
            setNewestVersion(version);
            setUpdateDescription(database.getString("apk_description"));
        }
    }

    /**
     * Downloads the newer package the stored prefs name into the cache folder "apk"; false, with
     * nothing started, when there is none.
     */
    public boolean downloadApk(AppDownloadCallback callback) {
        loadApkInfo();
        if (!isUpdate() || TextUtils.isEmpty(getDownloadUrl())) {
            return false;
        }
        // The saved file name includes the newest version string, so version 2.1.0 gives
        // britetra_space_2.1.0.apk.
        FeedbackHelper.downloadApp("britetra_space_" + getNewestVersion() + ".apk", getDownloadUrl(),
                new File(context.getCacheDir(), "apk").getPath(), callback);
        return true;
    }
}
