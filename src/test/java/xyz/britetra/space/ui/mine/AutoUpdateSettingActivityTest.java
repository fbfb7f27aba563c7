/*
 * Serves a package file from an apps folder next to the StandIn server's files, stores a newer
 * version and its download URL in preferences, and subscribes to FileDownloadEvent to learn where
 * the package is saved. One test makes three clicks in order: install on, download off, then
 * install on again after the package is deleted. Each step starts from the switch states the
 * previous step left.
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xyz.britetra.space.R;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.event.FileDownloadEvent;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.EventBusUtil;

/**
 * The auto update switches: turning install on turns download on, fetches the newer package the
 * version check stored and hands it on for installing; turning download off turns install off; a
 * package that cannot be fetched leaves the switches as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateSettingActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by onEvent to the path of the downloaded file; the test waits until it is non-null.
     */
    private String installed;

    @Subscribe
    public void onEvent(FileDownloadEvent event) {
        installed = event.getFilePath();
    }

    @Test
    public void installOnDownloadsTheNewerPackageAndDownloadOffTurnsInstallOff() throws Exception {
        // The apps folder sits beside the server's files folder, and the download URL stored below
        // points at space.apk inside it.
        File apps = new File(standIn.server.getFilesDir().getParentFile(), "apps");
        apps.mkdirs();
        byte[] apk = "package 9.9.9".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(apps, "space.apk").toPath(), apk);
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        // Version "9.9.9" is stored as the package the check found, which matches the text written
        // into the file.
        prefs.setString("apk_version", "9.9.9", true);
        prefs.setString("apk_download_url", standIn.server.getUrl() + "platform/v1/api/app/download/space.apk", true);
        EventBusUtil.register(this);

        AutoUpdateSettingActivity activity = Robolectric.buildActivity(AutoUpdateSettingActivity.class).setup().get();
        CheckBox download = activity.findViewById(R.id.checkbox_download);
        CheckBox install = activity.findViewById(R.id.checkbox_install);
        // The click goes to the mask over the install box, not to the checkbox itself.
        activity.findViewById(R.id.mask_check_install).performClick();
        StandIn.await(() -> installed != null);
        assertTrue(download.isChecked() && install.isChecked());
        assertTrue(AutoUpdatePrefs.isAutoDownload(app) && AutoUpdatePrefs.isAutoInstall(app));
        // The downloaded file must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(installed).toPath()));

        activity.findViewById(R.id.mask_check_download).performClick();
        StandIn.await(() -> !download.isChecked());
        assertFalse(install.isChecked() || AutoUpdatePrefs.isAutoInstall(app));

        // With the file gone the fetch fails, so the test waits for a toast and then expects both
        // switches and the download preference to be off.
        new File(apps, "space.apk").delete();
        activity.findViewById(R.id.mask_check_install).performClick();
        StandIn.await(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(download.isChecked() || install.isChecked() || AutoUpdatePrefs.isAutoDownload(app));
        // Unsubscribes at the end, so this instance no longer receives events after the test.
        EventBusUtil.unregister(this);
    }
}
