/*
 * Starts BritetraMainActivity under Robolectric after signing in on the StandIn rule's server, and
 * checks the screens and server effects reachable from it. Robolectric's main looper is paused, so
 * clicks are followed by idle to run the work they post. Results that depend on the server are
 * waited for with StandIn.await. The file helpers find a FileAllFragment by its category argument
 * and read the file names from the adapter inside the list's wrapper. The test object itself
 * subscribes to the event bus to record version, network and feedback-count events.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import xyz.britetra.space.BritetraDeviceListActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.adapter.files.FileAdapter;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.event.DeviceNetworkEvent;
import xyz.britetra.space.event.FeedbackCountEvent;
import xyz.britetra.space.event.FeedbackRequestEvent;
import xyz.britetra.space.event.VersionEvent;
import xyz.britetra.space.fragment.files.FileAllFragment;
import xyz.britetra.space.fragment.main.TabFileFragment;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.gateway.VersionCheckResponseBody;
import xyz.britetra.space.sync.LanManager;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.ui.authorization.GranterLoginActivity;
import xyz.britetra.space.ui.mine.MemberInformationActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.BoxVersionHolder;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.FileProviderRoots;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

/**
 * The main screen as the app starts it, with a box bound on the stand-in: its tabs and the home
 * tab's entries, the file tab's pages and file operations, the upload sheet, QR scan, the trial
 * questionnaire prompt, the version checks and the polling.
 */
@RunWith(RobolectricTestRunner.class)
public class BritetraMainActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(VersionEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(DeviceNetworkEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(FeedbackCountEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBusUtil.unregister(this);
        if (controller != null) {
            // Pausing and stopping before destroy takes the activity down in lifecycle order, so
            // each test ends with it fully torn down.
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<BritetraMainActivity> controller;

    /**
     * Opens the main screen as the app does, with the stand-in's box bound as "Home box".
     */
    private BritetraMainActivity launch() throws Exception {
        // updateBox gets the uuid and bind of the session chosen with useBox, plus the display
        // name the home tab shows.
        GatewayCommunicationBase comm = standIn.signIn("1");
        StandIn.useBox(comm);
        Map<String, String> name = new HashMap<>();
        name.put("uuid", comm.getBoxUuid());
        name.put("bind", comm.getBoxBind());
        name.put("name", "Home box");
        BoxDatabase.updateBox(app, name);
        controller = Robolectric.buildActivity(BritetraMainActivity.class).setup();
        // setup takes the activity through create, start and resume; idle then runs the work
        // posted during start-up.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every main-looper message that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen of class cls started last, skipping the others started before it.
     */
    private Intent started(Class<?> cls) {
        Intent found = null;
        Intent intent;
        // Drains the queue to its end and keeps the last match, so screens started by earlier
        // clicks cannot be mistaken for this one. The queue is left empty for the next check.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                found = intent;
            }
        }
        assertNotNull(cls.getSimpleName() + " started", found);
        return found;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static TabFileFragment fileTab(BritetraMainActivity main) {
        // idle lets the fragment transaction from selectTab run before the fragment is looked up
        // by its tag.
        main.selectTab("tab_file", null);
        idle();
        return (TabFileFragment) main.getSupportFragmentManager().findFragmentByTag("tab_file");
    }

    private static FileAllFragment page(Fragment parent, String category) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            // Pages are told apart by their category argument. The all-files page has none, so a
            // null category matches it.
            String pageCategory = fragment.getArguments() == null ? null : fragment.getArguments().getString("category");
            if (fragment instanceof FileAllFragment && Objects.equals(category, pageCategory)) {
                return (FileAllFragment) fragment;
            }
        }
        throw new AssertionError("no page " + category);
    }

    private static RecyclerView list(FileAllFragment page) {
        return page.getView().findViewById(R.id.file_list);
    }

    private static List<String> names(FileAllFragment page) {
        List<String> names = new ArrayList<>();
        // The list's adapter is a HeaderFooterWrapper around the FileAdapter; names come from the
        // inner data, so header and footer rows are not counted.
        for (CustomizeFile file : ((FileAdapter) ((HeaderFooterWrapper) list(page).getAdapter()).innerAdapter).getData()) {
            names.add(file.getName());
        }
        return names;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the list bind the holder, because findViewHolderForAdapterPosition
        // gives null for positions that are not laid out. The paging test also uses this scroll to
        // reach the end of a page.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(FileAllFragment page, String name) {
        return row(list(page), names(page).indexOf(name));
    }

    private File boxFile(String path) {
        // Resolves a box path to the file the server keeps, so operations can be checked on its
        // disk.
        return new File(standIn.server.getFilesDir(), path);
    }

    /**
     * The file tab's page of all files, once it lists name.
     */
    private static FileAllFragment allPage(BritetraMainActivity main, String name) throws InterruptedException {
        FileAllFragment all = page(fileTab(main), null);
        StandIn.await(() -> names(all).contains(name));
        return all;
    }

    /**
     * Goes into the folder "docs", the first in the folder dialog shown last, and confirms it.
     */
    private static void chooseDocs() throws InterruptedException {
        Dialog folders = ShadowDialog.getLatestDialog();
        RecyclerView folderList = folders.findViewById(R.id.dialog_file_list);
        // The folder list fills asynchronously. Row 0 is docs because docs is the only folder each
        // caller creates.
        StandIn.await(() -> folderList.getAdapter().getItemCount() > 0);
        row(folderList, 0).performClick();
        // Entering a folder puts its name in the dialog title, which confirms the move before the
        // confirm button is pressed.
        StandIn.await(() -> ((TextView) folders.findViewById(R.id.dialog_title)).getText().toString().contains("docs"));
        folders.findViewById(R.id.dialog_confirm).performClick();
        idle();
    }

    private static void pressBack(Activity activity) {
        // A key down followed by a key up makes one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withoutBoxTheDeviceListOpensAndBackTwiceLeaves() {
        // Every box row is deleted first, so the activity starts with no box at all.
        for (Map<String, String> box : BoxDatabase.queryAllBoxes(app)) {
            BoxDatabase.deleteBox(app, box);
        }
        controller = Robolectric.buildActivity(BritetraMainActivity.class).setup();
        BritetraMainActivity main = controller.get();
        // With no box, the device list opens at once. The first back press leaves the main screen
        // running, and only the second finishes it.
        started(BritetraDeviceListActivity.class);
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeTabOpensItsScreensAndShowsLanAndTransfers() throws Exception {
        BritetraMainActivity main = launch();
        View home = main.getSupportFragmentManager().findFragmentByTag("tab_home").getView();
        assertEquals("Home box", ((TextView) home.findViewById(R.id.home_tv_devic_name)).getText().toString());
        // Each entry is clicked and then checked with started, which also empties the queue, so
        // the next check only sees screens started after it.
        click(home, R.id.home_device_name_container);
        started(BritetraDeviceListActivity.class);
        click(home, R.id.home_layout_search);
        started(FileSearchActivity.class);
        click(home, R.id.home_layout_gallery);
        started(BoxGalleryActivity.class);
        click(home, R.id.home_img_transfer_list);
        started(TransferListActivity.class);
        click(home, R.id.layout_help);
        // The help entry opens the web view; the intent's URI form must contain the URI-encoded
        // help route.
        assertTrue(started(BritetraWebViewActivity.class).toUri(0).contains(Uri.encode("#/s_help")));
        click(home, R.id.layout_trial_feedback);
        started(TrialFeedbackActivity.class);
        click(home, R.id.layout_feedback);
        started(FeedBackActivity.class);
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.decent_banner)).getChildAt(0)).getChildAt(0).performClick();
        started(NoviceGuideActivity.class);

        ((SmartRefreshLayout) home.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // The refresh completes on delayed messages, so the clock is advanced two seconds. The LAN
        // state is then awaited, and the transfer icon must switch to its LAN drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.await(() -> LanManager.getInstance().isLanConnected());
        StandIn.await(() -> shadowOf(((android.widget.ImageView) home.findViewById(R.id.home_img_transfer_list))
                .getDrawable()).getCreatedFromResId() == R.drawable.icon_transfer_tab_lan);

        standIn.server.putFile("/movie.mp4", "frames".getBytes());
        TextView badge = home.findViewById(R.id.file_transfer_indicator);
        // Starting the download must show a badge of "1" at once, with no wait. The badge must
        // hide after the six-byte "frames" file is done.
        TransferManager.getInstance(main).download(standIn.server.uuidOf("/movie.mp4"), "movie.mp4", 6);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        StandIn.await(() -> badge.getVisibility() == View.GONE);

        click(home, R.id.home_layout_video);
        TabFileFragment tab = (TabFileFragment) main.getSupportFragmentManager().findFragmentByTag("tab_file");
        // The video entry opens the file tab at its third tab, index 2.
        assertEquals(2, ((TabLayout) tab.getView().findViewById(R.id.file_tab)).getSelectedTabPosition());
        assertEquals(2000, main.getCurrentTabId());
    }

    @Test
    public void filePagesListTheBoxPageByPageOpenFoldersAndSort() throws Exception {
        // The 25 files, the docs folder and p1.jpg make 27 root entries (p2.png sits inside docs).
        // The first page holds 20, with docs sorted first.
        for (int i = 1; i <= 25; i++) {
            standIn.server.putFile(String.format("/f%02d.txt", i), "x".getBytes());
        }
        standIn.server.putFile("/docs/p2.png", "png".getBytes());
        standIn.server.putFile("/p1.jpg", "jpg".getBytes());
        BritetraMainActivity main = launch();
        TabFileFragment tab = fileTab(main);
        FileAllFragment all = page(tab, null);
        StandIn.await(() -> names(all).size() == 20);
        assertEquals("docs", names(all).get(0));
        // Scrolling to position 20, just past the 20 loaded entries, makes the list fetch the
        // remaining 7.
        row(list(all), 20);
        StandIn.await(() -> names(all).size() == 27);

        ((TabLayout) tab.getView().findViewById(R.id.file_tab)).getTabAt(1).select();
        idle();
        // The picture page lists p2.png from inside docs as well as p1.jpg from the root, so it is
        // not limited to one folder.
        FileAllFragment pictures = page(tab, "picture");
        StandIn.await(() -> names(pictures).size() == 2);
        assertTrue(names(pictures).containsAll(List.of("p1.jpg", "p2.png")));
        ((TabLayout) tab.getView().findViewById(R.id.file_tab)).getTabAt(0).select();
        idle();

        // A file row starts the preview. A folder row reloads the same page with its contents and
        // shows the title bar with its name; back restores the root and hides the bar.
        row(all, "p1.jpg").performClick();
        assertEquals("p1.jpg", started(FilePreviewActivity.class).getStringExtra("name"));
        row(all, "docs").performClick();
        StandIn.await(() -> names(all).equals(List.of("p2.png")));
        assertEquals("docs", ((TextView) tab.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.title_container).getVisibility());
        pressBack(main);
        StandIn.await(() -> names(all).contains("docs"));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.title_container).getVisibility());

        // Sort by name is chosen twice, and the second choice leaves the stored pattern "is_dir
        // desc,name desc". Folders stay first, and among files p1.jpg now leads, because "p" sorts
        // after every "f" name in descending order.
        click(tab.getView(), R.id.file_sort);
        View sortWindow = ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_name_container);
        sortWindow.performClick();
        idle();
        click(tab.getView(), R.id.file_sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_name_container).performClick();
        assertEquals("is_dir desc,name desc", AlarmDbUtil.getFileSortPattern(main));
        StandIn.await(() -> names(all).size() > 1 && names(all).get(1).equals("p1.jpg"));
        assertEquals("docs", names(all).get(0));

        // The circle tab has its own picture page, which must list the same two pictures.
        main.selectTab("tab_circle", null);
        idle();
        FileAllFragment circle = page(main.getSupportFragmentManager().findFragmentByTag("tab_circle"), "picture");
        StandIn.await(() -> names(circle).size() == 2);
    }

    @Test
    public void selectedFilesAreRenamedDeletedMovedAndCopiedOnTheBox() throws Exception {
        // docs, holding keep.txt, gives the folder dialog a row to open and serves as the move and
        // copy target.
        for (String name : new String[]{"a.txt", "c.txt", "d.txt"}) {
            standIn.server.putFile("/" + name, name.getBytes());
        }
        standIn.server.putFile("/docs/keep.txt", "k".getBytes());
        BritetraMainActivity main = launch();
        FileAllFragment all = allPage(main, "a.txt");
        View tabView = all.getParentFragment().getView();
        // Checking one row shows the selection bar with its count text; after the rename finishes,
        // the bar is hidden again.
        row(all, "a.txt").findViewById(R.id.file_check).performClick();
        idle();
        assertEquals(View.VISIBLE, tabView.findViewById(R.id.select_container).getVisibility());
        assertEquals("已选择1个文件", ((TextView) tabView.findViewById(R.id.file_select)).getText().toString());
        click(tabView, R.id.select_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_input)).setText("b.txt");
        rename.findViewById(R.id.dialog_confirm).performClick();
        StandIn.await(() -> names(all).contains("b.txt"));
        // The rename must reach the server: b.txt exists there and a.txt no longer does.
        assertTrue(boxFile("b.txt").exists());
        assertFalse(boxFile("a.txt").exists());
        assertEquals(View.GONE, tabView.findViewById(R.id.select_container).getVisibility());

        row(all, "b.txt").findViewById(R.id.file_check).performClick();
        click(tabView, R.id.select_delete);
        // Delete goes through the confirmation dialog's positive button and must remove the file
        // on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        StandIn.await(() -> !names(all).contains("b.txt"));
        assertFalse(boxFile("b.txt").exists());

        // Each pair holds a file and the selection-bar button to apply to it, and both go into
        // docs through chooseDocs. The await also needs c.txt gone from the list. After the loop,
        // the move has taken c.txt out of the root, while the copy leaves d.txt in place.
        String[][] transfers = {{"c.txt", "select_move"}, {"d.txt", "select_copy"}};
        for (String[] transfer : transfers) {
            row(all, transfer[0]).findViewById(R.id.file_check).performClick();
            click(tabView, transfer[1].equals("select_move") ? R.id.select_move : R.id.select_copy);
            chooseDocs();
            StandIn.await(() -> boxFile("docs/" + transfer[0]).exists() && !names(all).contains("c.txt"));
        }
        assertFalse(boxFile("c.txt").exists());
        assertTrue(boxFile("d.txt").exists());
    }

    @Test
    public void aFinishedDownloadOpensTheFile() throws Exception {
        // FileProviderRoots.forget runs before launch, so this test starts with no remembered
        // roots.
        FileProviderRoots.forget();
        standIn.server.putFile("/note.txt", "the note".getBytes());
        BritetraMainActivity main = launch();
        FileAllFragment all = allPage(main, "note.txt");
        row(all, "note.txt").findViewById(R.id.file_check).performClick();
        click(all.getParentFragment().getView(), R.id.select_download);
        // peek leaves the intent queued, so the get below reads the same one; the wait only ends
        // on an ACTION_VIEW intent.
        StandIn.await(() -> {
            Intent intent = shadowOf(app).peekNextStartedActivity();
            return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
        });
        Intent view = shadowOf(app).getNextStartedActivity();
        assertTrue(view.getData().toString().endsWith("note.txt"));
        // The download lands in the app's external Downloads folder. It also gets a MediaStore
        // Downloads row whose modified time, in seconds, is within 60 of now.
        File downloaded = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "note.txt");
        assertEquals("the note", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        try (Cursor row = main.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATE_MODIFIED},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{"note.txt"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(System.currentTimeMillis() / 1000, row.getLong(0), 60);
        }
    }

    @Test
    public void uploadSheetPicksMediaLocationAndMakesFolders() throws Exception {
        standIn.server.putFile("/docs/keep.txt", "k".getBytes());
        BritetraMainActivity main = launch();
        fileTab(main);
        // Each pair is a sheet entry and the mediaType it must send. 1 opens the album list, while
        // 2 and 3 open the media picker, and each intent's path extra must hold the id checked
        // below.
        int[][] items = {{R.id.upload_layout_gallery, 1}, {R.id.upload_layout_video, 2}, {R.id.upload_layout_document, 3}};
        for (int[] item : items) {
            click(main.getWindow().getDecorView(), R.id.btn_upload);
            ShadowDialog.getLatestDialog().findViewById(item[0]).performClick();
            Intent intent = started(item[1] == 1 ? LocalAlbumListActivity.class : LocalMediaSelectActivity.class);
            assertEquals(item[1], intent.getIntExtra("mediaType", 0));
            assertTrue(intent.getStringExtra("path").contains("00000000-0000-0000-0000-000000000000"));
        }

        click(main.getWindow().getDecorView(), R.id.btn_upload);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Choosing docs as the upload location changes the sheet's location text, and the folder
        // made next is created inside docs.
        sheet.findViewById(R.id.upload_layout_location).performClick();
        idle();
        chooseDocs();
        assertTrue(((TextView) sheet.findViewById(R.id.tv_location)).getText().toString().endsWith("/docs"));

        sheet.findViewById(R.id.upload_layout_mkdir).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_input)).setText("photos");
        name.findViewById(R.id.dialog_confirm).performClick();
        // The new folder must appear on the server under docs, and the all-files page must list
        // it.
        StandIn.await(() -> boxFile("docs/photos").isDirectory());
        FileAllFragment all = page(main.getSupportFragmentManager().findFragmentByTag("tab_file"), null);
        StandIn.await(() -> names(all).contains("photos"));
    }

    @Test
    public void recreatedScreenUploadsIntoTheFileTabsFolder() throws Exception {
        fileTab(launch());
        // recreate rebuilds the activity and its fragments. The upload sheet must still send the
        // same path extra afterwards.
        controller.recreate();
        idle();
        BritetraMainActivity main = controller.get();
        fileTab(main);
        click(main.getWindow().getDecorView(), R.id.btn_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_layout_gallery).performClick();
        assertTrue(started(LocalAlbumListActivity.class).getStringExtra("path").contains("00000000-0000-0000-0000-000000000000"));
    }

    @Test
    public void scannedCodeGoesToGranterLogin() throws Exception {
        BritetraMainActivity main = launch();
        click(main.getSupportFragmentManager().findFragmentByTag("tab_home").getView(), R.id.home_img_scan);
        Intent scan = started(CaptureActivity.class);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A real QR code is drawn into a PNG file, so CaptureActivity decodes it from the file
        // URI. Its result is then handed back to the main screen, which must open
        // GranterLoginActivity with the decoded text as platform_key.
        BitMatrix matrix = new QRCodeWriter().encode("platform-key-1", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set bits become black pixels and clear bits white.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = new File(standIn.folder.getRoot(), "code.png");
        ImageIO.write(image, "png", picture);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan).setData(Uri.fromFile(picture)))
                .create().get();
        // receiveResult delivers the capture screen's result code and intent to the main screen as
        // an activity result.
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("platform-key-1", started(GranterLoginActivity.class).getStringExtra("platform_key"));
    }

    @Test
    public void questionnairePromptVersionChecksAndPolling() throws Exception {
        // One questionnaire in progress is what brings up the prompt. versions.json, written
        // before launch, offers app 99.0.0 and a latest box package 1.1.0 over the current 1.0.0.
        standIn.server.addQuestionnaire("Week one", "in_process", "2026-01-01T00:00:00", "2026-12-31T00:00:00");
        Files.write(new File(standIn.folder.getRoot(), "box/versions.json").toPath(), ("{\"app\":{\"pkgVersion\":\"99.0.0\","
                + "\"pkgType\":\"android\",\"downloadUrl\":\"space.apk\"},\"box\":{\"current\":\"1.0.0\",\"latest\":"
                + "{\"pkgVersion\":\"1.1.0\"}}}").getBytes(StandardCharsets.UTF_8));
        // Registering before launch catches the events sent during start-up.
        EventBusUtil.register(this);
        BritetraMainActivity main = launch();

        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.write_now) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.write_now).performClick();
        started(TrialFeedbackActivity.class);
        StandIn.await(() -> events.stream().anyMatch(e -> e instanceof VersionEvent));
        assertTrue(events.stream().anyMatch(e -> e instanceof VersionEvent && ((VersionEvent) e).isUpdate
                && "99.0.0".equals(((VersionEvent) e).version)));
        StandIn.await(() -> BoxVersionHolder.versionResults != null);
        assertEquals("1.1.0", BoxVersionHolder.versionResults.latestBoxPkg.pkgVersion);

        EventBusUtil.post(new FeedbackRequestEvent());
        StandIn.await(() -> events.stream().anyMatch(e -> e instanceof FeedbackCountEvent));
        // The first FeedbackCountEvent recorded must carry a count of 1.
        assertEquals(Integer.valueOf(1), ((FeedbackCountEvent) events.stream().filter(e -> e instanceof FeedbackCountEvent)
                .findFirst().get()).getCount());
        assertTrue(events.stream().anyMatch(e -> e instanceof DeviceNetworkEvent));

        // The user map is filled after start-up. Its key is the string the member screen later
        // receives as its uuid extra.
        StandIn.await(() -> BoxDatabase.getActiveUserInfoMap(app) != null);
        Map<String, UserInfo> users = BoxDatabase.getActiveUserInfoMap(app);
        assertEquals("1", users.values().iterator().next().getUserId());
        main.selectTab("tab_mine", null);
        idle();
        View mine = main.getSupportFragmentManager().findFragmentByTag("tab_mine").getView();
        // Exactly one member row is expected for the single signed-in user, and tapping it opens
        // that member.
        StandIn.await(() -> ((android.view.ViewGroup) mine.findViewById(R.id.mine_member_container)).getChildCount() == 1);
        ((android.view.ViewGroup) mine.findViewById(R.id.mine_member_container)).getChildAt(0).performClick();
        Intent member = started(MemberInformationActivity.class);
        assertEquals(users.keySet().iterator().next(), member.getStringExtra("uuid"));
    }

    @Test
    public void boxAnswerWithoutNewVersionFlagIsNoUpdate() throws Exception {
        Files.write(new File(standIn.folder.getRoot(), "box/versions.json").toPath(),
                "{\"app\":{\"pkgVersion\":\"1.0.0\"},\"box\":{\"current\":\"1.0.0\"}}".getBytes(StandardCharsets.UTF_8));
        // A non-null value is planted first, so the await can only end when the version check
        // clears it for an answer with no newer box package.
        BoxVersionHolder.versionResults = new VersionCheckResponseBody.Results();
        launch();
        StandIn.await(() -> BoxVersionHolder.versionResults == null);
        assertNull(BoxVersionHolder.versionResults);
    }
}
