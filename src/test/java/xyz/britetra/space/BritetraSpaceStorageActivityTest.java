/*
 * Tests BritetraSpaceStorageActivity against the StandIn rule's server. setUp signs in and stores
 * the session as the token of the box in use, with an hour left. It also registers the created
 * BritetraSpaceStorageService's binder for the activity to bind. Files go onto the box through put
 * and are checked on disk through onBox. launch drives the screen to resumed and returns a tab
 * through shown. list, rows and row read the rows on screen, while menu, editBar and typeInDialog
 * act through the popups and dialogs. Most checks poll with StandIn.await.
 */
package xyz.britetra.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import xyz.britetra.space.adapter.AuthorizationAdapter;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.fragment.AuthorizationFragment;
import xyz.britetra.space.fragment.EmailFragment;
import xyz.britetra.space.fragment.FileFragment;
import xyz.britetra.space.network.StandIn;

/**
 * The storage screen as the settings screen opens it, with its service bound, against the
 * stand-in box in use: the file tab's jobs, the email and authorization tabs, and a refused
 * request reaching the file tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BritetraSpaceStorageActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private BritetraSpaceStorageActivity activity;
    /**
     * The controller is kept so tests can pause, stop, restart and recreate the screen. activity
     * is re-read from it on every shown call.
     */
    private ActivityController<BritetraSpaceStorageActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The signed-in session's token, key, transformation and initialization vector become the
        // stored box token, so the screen's requests use that session.
        GatewayCommunicationBase session = standIn.signIn("1");
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(session.getAccessToken());
        token.setSecretKey(session.getSecretKey());
        token.setTransformation(session.getTransformation());
        token.setInitializationVector(session.getIvParams());
        token.setTokenExpire(System.currentTimeMillis() + 3600_000L);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("status", "3");
        box.put("domain", "box.example");
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(app, box, 1);
        BritetraSpaceStorageService service = Robolectric.buildService(BritetraSpaceStorageService.class).create().get();
        // bindService calls for that component receive the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BritetraSpaceStorageService.class), service.onBind(null));
    }

    private void put(String path) throws Exception {
        // Each file holds its own path as content, so /b.txt holds the six bytes of "/b.txt",
        // which the download test checks.
        standIn.server.putFile(path, path.getBytes(StandardCharsets.UTF_8));
    }

    private File onBox(String path) {
        // A path with a leading slash still resolves under the server's files directory.
        return new File(standIn.server.getFilesDir(), path);
    }

    private <T extends Fragment> T launch(Class<T> tab) {
        screen = Robolectric.buildActivity(BritetraSpaceStorageActivity.class).setup();
        return shown(tab);
    }

    /**
     * The screen's tab of class tab, as the fragment manager holds it.
     */
    private <T extends Fragment> T shown(Class<T> tab) {
        activity = screen.get();
        // Idling commits pending fragment transactions before the manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return tab.cast(fragment);
            }
        }
        // Fails the test when no attached fragment is an instance of tab.
        throw new AssertionError("no " + tab);
    }

    private static RecyclerView list(Fragment tab) {
        // Idling lets adapter updates reach the RecyclerView before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getView().findViewById(R.id.britetra_pager_list);
    }

    /**
     * What read gives for each row on screen.
     */
    private static <T> List<T> rows(Fragment tab, Function<View, T> read) {
        RecyclerView list = list(tab);
        List<T> values = new ArrayList<>();
        // Only attached child views are read, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(read.apply(list.getChildAt(i)));
        }
        return values;
    }

    private static List<String> rows(Fragment tab, int textId) {
        return rows(tab, row -> ((TextView) row.findViewById(textId)).getText().toString());
    }

    private static void awaitRows(Fragment tab, String... names) throws InterruptedException {
        // Polls until the visible names match names exactly and in order.
        StandIn.await(() -> rows(tab, R.id.file_item_name).equals(List.of(names)));
    }

    private static View row(Fragment tab, String name) {
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_item_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Taps the info menu's entry with text label.
     */
    private void menu(Fragment tab, int label) {
        View button = tab.getView().findViewById(R.id.britetra_info_menu);
        button.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A tap on the button can close a menu left open from before, or the latest popup may be a
        // different one. A second tap then opens the info menu.
        if (!popup.isShowing() || popup.getContentView().getId() != R.id.file_info_menu_container) {
            // The tap closed the menu left open; the next one opens it again.
            button.performClick();
        }
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = items.getChildAt(i).findViewById(R.id.file_info_menu_name);
            if (text.getText().toString().equals(app.getString(label))) {
                // performClick returns false when no listener handles it. The entry's text is
                // clicked if it has its own listener, and the entry row otherwise.
                if (!(text.hasOnClickListeners() ? text.performClick() : items.getChildAt(i).performClick())) {
                    throw new AssertionError("no action for " + text.getText());
                }
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(label));
    }

    private void editBar(int button) {
        // The edit bar is taken to be the latest popup shown once a row is selected.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    private static void typeInDialog(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText(text);
        // Confirming sends the typed text to whatever action opened the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
    }

    @Test
    public void fileTabOpensFoldersAndGoesBack() throws Exception {
        put("/docs/a.txt");
        put("/b.txt");
        FileFragment files = launch(FileFragment.class);
        // The root lists the b.txt file before the docs folder.
        awaitRows(files, "b.txt", "docs");

        // The answer to a tap made just before the screen stops is dropped; the next tap opens.
        row(files, "docs").performClick();
        // The folder tap's reply is left to arrive while the screen is stopped. The wait runs
        // until 2,000 ms after this point.
        screen.pause().stop();
        long answered = System.currentTimeMillis() + 2000;
        StandIn.await(() -> System.currentTimeMillis() > answered);
        screen.restart().resume();
        // The earlier tap's reply was dropped, so the folder opens only on this second tap.
        row(files, "docs").performClick();
        awaitRows(files, "a.txt");
        // The first back returns from docs to the root without finishing. Only a second back at
        // the root finishes the screen.
        activity.onBackPressed();
        awaitRows(files, "b.txt", "docs");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenListsTheBoxAndItsMailAgain() throws Exception {
        put("/b.txt");
        standIn.server.addMessage(null, "Alice", "Notes", "note", true);
        awaitRows(launch(FileFragment.class), "b.txt");
        // recreate replaces the activity, so shown picks up the new instance and its fragments.
        screen.recreate();
        awaitRows(shown(FileFragment.class), "b.txt");
        EmailFragment email = shown(EmailFragment.class);
        // The email tab's list loads after its tab button is tapped.
        activity.findViewById(R.id.britetra_storage_email).performClick();
        StandIn.await(() -> rows(email, R.id.britetra_item_type).equals(List.of("note")));
    }

    @Test
    public void fileTabPagesOnScrollAndSearchesWhatIsLoaded() throws Exception {
        // i runs from 10 to 34, putting 25 files whose two-digit numbers keep name order equal to
        // numeric order.
        for (int i = 10; i < 35; i++) {
            put("/f" + i + ".txt");
        }
        FileFragment files = launch(FileFragment.class);
        RecyclerView list = list(files);
        // The first listing shows 20 of the 25 files.
        StandIn.await(() -> list.getAdapter().getItemCount() == 20);

        // The fling scrolls to the end. The loop then advances the main looper in 16 ms frames, at
        // most 200 of them (3.2 seconds), until the remaining 5 files are loaded.
        list.fling(0, 20000);
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        StandIn.await(() -> list.getAdapter().getItemCount() == 25);

        ((EditText) files.getView().findViewById(R.id.britetra_pager_search)).setText("f3");
        awaitRows(files, "f30.txt", "f31.txt", "f32.txt", "f33.txt", "f34.txt");
    }

    @Test
    public void fileTabSortsAndSwitchesBetweenListAndGrid() throws Exception {
        put("/a.mp4");
        put("/b.png");
        put("/c.pdf");
        // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms give the timestamp order
        // b.png, c.pdf, a.mp4, oldest first. setLastModified returns false on failure, which fails
        // the test.
        assertTrue(onBox("b.png").setLastModified(1_000_000L) && onBox("c.pdf").setLastModified(2_000_000L)
                && onBox("a.mp4").setLastModified(3_000_000L));
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "a.mp4", "b.png", "c.pdf");

        menu(files, R.string.timestamp_sort);
        awaitRows(files, "b.png", "c.pdf", "a.mp4");
        menu(files, R.string.mime_sort);
        awaitRows(files, "c.pdf", "b.png", "a.mp4");
        menu(files, R.string.name_sort);
        awaitRows(files, "a.mp4", "b.png", "c.pdf");

        menu(files, R.string.icon_show);
        // icon_show swaps in a GridLayoutManager and list_show swaps it out again.
        assertTrue(list(files).getLayoutManager() instanceof GridLayoutManager);
        menu(files, R.string.list_show);
        assertFalse(list(files).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void fileTabSelectsAllAndNone() throws Exception {
        put("/a.txt");
        put("/b.txt");
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "a.txt", "b.txt");

        Function<View, Boolean> checked = row -> ((CheckBox) row.findViewById(R.id.file_item_check)).isChecked();
        // A long press starts selection mode, which hides the tab bar.
        assertTrue(row(files, "a.txt").performLongClick());
        View tabs = activity.findViewById(R.id.britetra_storage_menu);
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        menu(files, R.string.select_all);
        assertEquals(List.of(true, true), rows(files, checked));
        menu(files, R.string.select_none);
        assertEquals(List.of(false, false), rows(files, checked));
        // Back leaves selection mode and the tab bar shows again.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void selectAllBeforeAnyListingSelectsNothing() throws Exception {
        // With no box stored the listing fails, which the request-failed toast below shows.
        for (Map<String, String> box : BoxDatabase.queryAllBoxes(app)) {
            BoxDatabase.deleteBox(app, box);
        }
        FileFragment files = launch(FileFragment.class);
        StandIn.await(() -> app.getString(R.string.storage_request_failed).equals(ShadowToast.getTextOfLatestToast()));
        menu(files, R.string.choose);
        menu(files, R.string.select_all);
        // Choose then select all keeps selection mode with the tab bar hidden, though no rows were
        // ever loaded.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.britetra_storage_menu).getVisibility());
    }

    @Test
    public void fileTabCreatesRenamesAndDeletesOnTheBox() throws Exception {
        put("/b.txt");
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "b.txt");

        menu(files, R.string.new_folder);
        // typeInDialog names the folder "new" and confirms, which creates it as a directory on the
        // box.
        typeInDialog("new");
        awaitRows(files, "b.txt", "new");
        assertTrue(onBox("new").isDirectory());

        row(files, "b.txt").performLongClick();
        row(files, "b.txt").performClick();
        // After the long press and the tap, the edit bar's action applies to b.txt, as the checks
        // on the box show.
        editBar(R.id.file_edit_menu_rename);
        typeInDialog("a.txt");
        awaitRows(files, "a.txt", "new");
        assertTrue(onBox("a.txt").isFile() && !onBox("b.txt").exists());

        row(files, "a.txt").performLongClick();
        row(files, "a.txt").performClick();
        editBar(R.id.file_edit_menu_delete);
        awaitRows(files, "new");
        assertFalse(onBox("a.txt").exists());
    }

    @Test
    public void fileTabDownloadsTheSelectedFile() throws Exception {
        put("/b.txt");
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "b.txt");

        row(files, "b.txt").performLongClick();
        row(files, "b.txt").performClick();
        editBar(R.id.file_edit_menu_download);
        // Downloads are saved under the app's external Download directory with the file's name,
        // and the toast reports that path.
        File downloaded = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "b.txt");
        String saved = app.getString(R.string.storage_downloaded, downloaded.getPath());
        StandIn.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("/b.txt", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void canceledDownloadLeavesNoFileAndNoReport() throws Exception {
        put("/b.txt");
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "b.txt");

        UUID id = UUID.fromString(standIn.server.uuidOf("/b.txt"));
        File downloaded = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "b.txt");
        // The size 6 is the byte length of "/b.txt", the content put stored in the file.
        assertTrue(activity.downloadFile(id, "/", "b.txt", 6, null));
        assertTrue(activity.cancelTransfer(id));
        // Waiting up to 1000 rounds of 5 ms (five seconds) lets a partly written file appear. The
        // await then requires it to be removed.
        for (int i = 0; i < 1000 && !downloaded.exists(); i++) {
            Thread.sleep(5);
        }
        StandIn.await(() -> !downloaded.exists());
        // No toast was shown at all, neither a saved message nor a failure.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadPicksAPhoneFileIntoTheBoxRoot() throws Exception {
        // The test application mounts external storage, so the file can be written under its
        // Download folder.
        File phoneFile = new File(Environment.getExternalStorageDirectory(), "Download/photo.txt");
        assertTrue(phoneFile.getParentFile().mkdirs());
        Files.write(phoneFile.toPath(), "bytes".getBytes(StandardCharsets.UTF_8));
        FileFragment files = launch(FileFragment.class);

        menu(files, R.string.upload_file);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalFileActivity.class.getName(), started.getComponent().getClassName());
        LocalFileActivity picker = Robolectric.buildActivity(LocalFileActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView phoneFiles = picker.findViewById(R.id.local_file_list);
        // The first entry is clicked twice: once to enter the folder and once to pick the file
        // inside it, as the upload check below expects.
        shadowOf(phoneFiles).performItemClick(0);
        shadowOf(phoneFiles).performItemClick(0);
        // The picked file lands at the box root under its own name with its bytes, and the picker
        // finishes.
        StandIn.await(() -> onBox("photo.txt").isFile());
        assertEquals("bytes", new String(Files.readAllBytes(onBox("photo.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void emailTabShowsTheMailboxMessages() throws Exception {
        standIn.server.addMessage(null, "Alice", "Notes", "note", true);
        standIn.server.addMessage(null, "Bob", "Photos", "share", false);
        EmailFragment email = launch(EmailFragment.class);

        activity.findViewById(R.id.britetra_storage_email).performClick();
        // Each row's name is the sender and the subject joined by the by string, with a space on
        // each side.
        String by = " " + app.getString(R.string.by) + " ";
        StandIn.await(() -> rows(email, R.id.britetra_item_name).equals(List.of("Alice" + by + "Notes", "Bob" + by + "Photos")));
        assertEquals(List.of("note", "share"), rows(email, R.id.britetra_item_type));
    }

    @Test
    public void authorizationTabShowsItsList() {
        launch(FileFragment.class);
        activity.findViewById(R.id.britetra_storage_authorization).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The authorization tab is the third fragment the manager holds.
        AuthorizationFragment authorization = (AuthorizationFragment) activity.getSupportFragmentManager().getFragments().get(2);
        assertTrue(authorization.isResumed());
        assertEquals(app.getString(R.string.storage_tab_authorization),
                ((TextView) authorization.getView().findViewById(R.id.britetra_pager_title)).getText().toString());
        assertTrue(list(authorization).getAdapter() instanceof AuthorizationAdapter);
    }

    @Test
    public void refusedFolderRequestReachesTheFileTab() throws Exception {
        put("/docs/a.txt");
        FileFragment files = launch(FileFragment.class);
        awaitRows(files, "docs");

        File docs = onBox("docs");
        // Renaming docs on disk makes the screen's request for it fail. Renaming it back lets the
        // next tap open it, showing that a failed request leaves the tab usable.
        assertTrue(docs.renameTo(onBox("gone")));
        row(files, "docs").performClick();
        StandIn.await(() -> app.getString(R.string.storage_request_failed).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(onBox("gone").renameTo(docs));
        row(files, "docs").performClick();
        awaitRows(files, "a.txt");
    }
}
