/*
 * Backs the phone's media store with a content provider that lists files from the camera folder,
 * writes shots there, and checks the box's "robolectric" folder on the StandIn server for uploads.
 * Subscriber methods record sync state events and count failed transfers, and the tests assert on
 * or wait for these. The first test sets the switches through the settings screen under blocking
 * conditions and then lifts them. The second drives LocalMediaLoader and SyncManager directly.
 * SyncManager's static instance field is cleared by reflection before getInstance is called again.
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.event.SyncStateEvent;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.sync.SyncManager;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.Constants.ScreenshotPathRules;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LocalMediaLoader;
import xyz.britetra.space.util.MediaStoreRows;

/**
 * Gallery sync: with the switches set on the settings screen, the camera's photos and videos the
 * box's sync folder lacks are uploaded one after another, and a shot taken later follows; over
 * mobile data (not allowed) and on a low battery nothing starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GallerySyncTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per SyncStateEvent, in delivery order; the first test checks its size right
     * after each switch click.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Counts transfers reported as FileApi.STATE_FAILED; it is updated on the main thread because
     * that handler subscribes with ThreadMode.MAIN.
     */
    private int failures;

    /**
     * The phone's media store, listing the files in the camera folder.
     */
    public static class CameraRoll extends MediaStoreRows {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One provider serves both image and video queries: a uri containing "video" selects
            // .mp4 files, and any other uri selects the rest.
            boolean video = uri.toString().contains("video");
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = new File(ScreenshotPathRules.ROOT_DIR, "Camera").listFiles();
            // listFiles returns null when the folder is missing, and that case becomes an empty
            // cursor.
            files = files == null ? new File[0] : files;
            // Oldest first by modification time, so a shot given a later time is listed last.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                // Skips files whose .mp4 ending doesn't match the kind of query; a directory named
                // with .jpg is listed as a picture.
                if (file.getName().endsWith(".mp4") != video) {
                    continue;
                }
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(MediaStore.MediaColumns._ID, file.getName());
                row.add(MediaStore.MediaColumns.DATA, file.getPath());
                row.add(MediaStore.MediaColumns.SIZE, file.length());
                // Stored in seconds, so a lastModified of 1700000000500 ms becomes 1700000000.
                row.add(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                row.add(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
                // Every row, pictures included, gets a duration of 1000.
                row.add(MediaStore.Video.VideoColumns.DURATION, 1000);
            }
            return cursor;
        }
    }

    @Subscribe
    public void onEvent(SyncStateEvent event) {
        // Uses EventBus's default posting mode, so the state is added on the thread that posts the
        // event.
        states.add(event.state);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        failures += event.state == FileApi.STATE_FAILED ? 1 : 0;
    }

    /**
     * Writes "shot <name>" into the camera folder, creating the folder if needed, and returns
     * those bytes for comparison with the upload.
     */
    private static byte[] shoot(String name) throws Exception {
        File file = new File(new File(ScreenshotPathRules.ROOT_DIR, "Camera"), name);
        file.getParentFile().mkdirs();
        byte[] data = ("shot " + name).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), data);
        return data;
    }

    @Test
    public void newCameraShotsAreBackedUpWhenTheRulesAllow() throws Exception {
        MineBox.use(standIn, "1");
        Robolectric.buildContentProvider(CameraRoll.class).create("media");
        byte[] photo = shoot("a.jpg");
        byte[] video = shoot("b.mp4");
        shoot("c.jpg");
        // c.jpg is placed on the box with different content; the later check that it still holds
        // "on the box already" shows it was not uploaded over.
        standIn.server.putFile("/robolectric/c.jpg", "on the box already".getBytes(StandardCharsets.UTF_8));
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // The active network is mobile data, which is not yet allowed when picture sync is first
        // turned on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        EventBusUtil.register(this);

        GallerySyncSettingActivity activity = Robolectric.buildActivity(GallerySyncSettingActivity.class).setup().get();
        activity.findViewById(R.id.checkbox_sync_picture).performClick();
        // Turning picture sync on over mobile data yields exactly one state event, with value 2,
        // and no upload.
        assertEquals(1, states.size());
        assertEquals(Integer.valueOf(2), states.get(0));
        activity.findViewById(R.id.checkbox_sync_mobile_data).performClick();
        // The battery drops to 10 before video sync is turned on, so the second click also stops
        // at state 2 even though mobile data is now allowed.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        activity.findViewById(R.id.checkbox_sync_video).performClick();
        assertEquals(2, states.size());
        assertEquals(Integer.valueOf(2), states.get(1));
        // With a.jpg absent on the box, nothing was uploaded under either block.
        assertFalse(new File(standIn.server.getFilesDir(), "robolectric/a.jpg").exists());

        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // With the battery back at 80, the instance field is cleared and init runs again; the
        // uploads of a.jpg and b.mp4 are then awaited.
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        SyncManager.getInstance().init(app);
        File folder = new File(standIn.server.getFilesDir(), "robolectric");
        StandIn.await(() -> new File(folder, "a.jpg").exists() && new File(folder, "b.mp4").exists());
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, "a.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "b.mp4").toPath()));
        assertEquals("on the box already", new String(Files.readAllBytes(new File(folder, "c.jpg").toPath()), StandardCharsets.UTF_8));

        // Waits until the current sync ends, so d.jpg has to be picked up through the change
        // notice below.
        StandIn.await(() -> !SyncManager.getInstance().isSyncing());
        byte[] later = shoot("d.jpg");
        // Set a minute ahead so that d.jpg sorts last in CameraRoll's listing.
        new File(new File(ScreenshotPathRules.ROOT_DIR, "Camera"), "d.jpg").setLastModified(System.currentTimeMillis() + 60_000);
        // The test relies on this change notice on the images uri to start the upload of d.jpg.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        StandIn.await(() -> new File(folder, "d.jpg").exists());
        assertArrayEquals(later, Files.readAllBytes(new File(folder, "d.jpg").toPath()));
        EventBusUtil.unregister(this);
    }

    /**
     * Loaded twice, or asked twice whether all is synced, each shot is listed once; with only
     * pictures synced, one that failed three times (a folder) and is then deleted leaves the queue.
     */
    @Test
    public void eachShotIsQueuedOnceAndADeletedFailedShotLeavesTheQueue() throws Exception {
        MineBox.use(standIn, "1");
        Robolectric.buildContentProvider(CameraRoll.class).create("media");
        File camera = new File(ScreenshotPathRules.ROOT_DIR, "Camera");
        File failing = new File(camera, "e.jpg");
        // e.jpg is made as a directory so its uploads fail; the test later waits for three
        // failures.
        failing.mkdirs();
        shoot("g.jpg");
        // Two minutes ahead, so g.jpg is the last row listed.
        new File(camera, "g.jpg").setLastModified(System.currentTimeMillis() + 120_000);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        AutoUpdatePrefs.setSyncPictureEnabled(app, true);
        AutoUpdatePrefs.setSyncVideoEnabled(app, false);
        AutoUpdatePrefs.setSyncMobileDataEnabled(app, true);
        AutoUpdatePrefs.setSyncBackgroundEnabled(app, true);

        LocalMediaLoader loader = LocalMediaLoader.newInstance();
        loader.init(app, 4);
        // Merging twice before execute checks that no shot is listed twice.
        loader.mergeCameraMedia(true);
        loader.mergeCameraMedia(true);
        List<Integer> merged = new ArrayList<>();
        loader.setCameraMediaListener((all, images, videos) -> merged.add(all.size()));
        loader.execute(false);
        StandIn.await(() -> !merged.isEmpty());
        // The listener's count must equal the number of entries in the camera folder, including
        // the directory e.jpg.
        assertEquals(Integer.valueOf(camera.list().length), merged.get(0));

        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        List<Boolean> answers = new ArrayList<>();
        SyncManager.getInstance().checkSyncReady(app, (ready, error) -> answers.add(ready));
        SyncManager.getInstance().checkSyncReady(app, (ready, error) -> answers.add(ready));
        // Two checkSyncReady calls are made, and the wait is for four answers in total.
        StandIn.await(() -> answers.size() == 4);
        // With video sync off, the pending count must equal the folder entries not ending in .mp4.
        assertEquals(camera.list((dir, name) -> !name.endsWith(".mp4")).length, SyncManager.getInstance().getPendingCount(app));

        EventBusUtil.register(this);
        SyncManager.getInstance().startSync(app, true, true, false);
        // After three failed transfers the directory is deleted, and the second startSync is
        // expected to reach g.jpg.
        StandIn.await(() -> failures == 3);
        failing.delete();
        SyncManager.getInstance().startSync(app, true, true, false);
        StandIn.await(() -> new File(standIn.server.getFilesDir(), "robolectric/g.jpg").exists());
        EventBusUtil.unregister(this);
        // Background sync is switched off again at the end, after the subscriber is unregistered.
        AutoUpdatePrefs.setSyncBackgroundEnabled(app, false);
    }
}
