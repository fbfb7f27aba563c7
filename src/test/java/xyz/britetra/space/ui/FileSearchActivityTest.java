/*
 * Runs FileSearchActivity against files placed on the StandIn server at the paths given to
 * putFile. The search helper builds the screen, types the name and taps the search icon. Results
 * arrive asynchronously, so each test waits for the "Results (n)" label before touching rows. One
 * test opens a folder hit, opens a file inside it in the preview, then goes back to the search
 * input. Another checks a row and deletes it through the selection bar and the confirm dialog, and
 * the last searches a name with no match.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import xyz.britetra.space.R;
import xyz.britetra.space.network.StandIn;

/**
 * Searching the box by name from the search icon: the hits with their count, a folder opened in
 * place and left again, a file opened in the preview, a checked file deleted through the selection
 * bar; a name nothing has shows the empty search.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by search and destroyed by tearDown, so every test must call search exactly once.
     */
    private ActivityController<FileSearchActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a new screen on each call, so a second call in one test would leave the first screen
     * undestroyed.
     */
    private FileSearchActivity search(String name) throws Exception {
        controller = Robolectric.buildActivity(FileSearchActivity.class).setup();
        FileSearchActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.file_search_input)).setText(name);
        activity.findViewById(R.id.file_search).performClick();
        return activity;
    }

    @Test
    public void findsOpensFoldersAndFiles() throws Exception {
        BoxInUse.signIn(standIn);
        standIn.server.putFile("/reports/summer.txt", "a".getBytes(StandardCharsets.UTF_8));
        standIn.server.putFile("/reports/winter.txt", "b".getBytes(StandardCharsets.UTF_8));
        standIn.server.putFile("/photos/report.png", "c".getBytes(StandardCharsets.UTF_8));

        FileSearchActivity activity = search("report");
        TextView result = activity.findViewById(R.id.file_search_result);
        RecyclerView list = activity.findViewById(R.id.file_list);
        // "report" matches the reports folder and report.png but not the files inside the folder,
        // giving 2 hits, with the folder expected as row 0.
        StandIn.await(() -> "Results (2)".equals(result.getText().toString()));
        assertEquals("reports", ((TextView) ListRows.row(list, 0).findViewById(R.id.file_name)).getText().toString());

        // Opening the folder replaces the hits with its two files in place and shows the folder
        // name as the title.
        ListRows.row(list, 0).performClick();
        StandIn.await(() -> list.getAdapter().getItemCount() == 2
                && "summer.txt".equals(((TextView) ListRows.row(list, 0).findViewById(R.id.file_name)).getText().toString()));
        assertEquals("reports", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());

        ListRows.row(list, 1).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("winter.txt", preview.getStringExtra("name"));
        assertEquals(standIn.server.uuidOf("/reports/winter.txt"), preview.getStringExtra("uuid"));
        // winter.txt was stored with the single byte "b", so the preview is told its size is 1.
        assertEquals(1L, preview.getLongExtra("size", 0));

        // Back leaves the search altogether: the input returns empty and the title hides.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.file_search_input)).getText().toString());
    }

    @Test
    public void deletesTheCheckedFile() throws Exception {
        BoxInUse.signIn(standIn);
        standIn.server.putFile("/reports/summer.txt", "a".getBytes(StandardCharsets.UTF_8));
        File onBox = standIn.server.putFile("/photos/report.png", "c".getBytes(StandardCharsets.UTF_8));

        FileSearchActivity activity = search("report");
        TextView result = activity.findViewById(R.id.file_search_result);
        RecyclerView list = activity.findViewById(R.id.file_list);
        StandIn.await(() -> "Results (2)".equals(result.getText().toString()));
        // Row 1 is report.png; checking it shows the selection count in file_select.
        ListRows.row(list, 1).findViewById(R.id.file_check).performClick();
        assertEquals("已选择1个文件", ((TextView) activity.findViewById(R.id.file_select)).getText().toString());

        activity.findViewById(R.id.select_delete).performClick();
        // Delete asks for confirmation first. Clicking the dialog's positive button carries it
        // out, after which the count drops to 1 and the server file is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        StandIn.await(() -> "Results (1)".equals(result.getText().toString()));
        assertFalse(onBox.exists());
        // After the delete, the search container is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_container).getVisibility());
    }

    @Test
    public void nameNothingHasShowsTheEmptySearch() throws Exception {
        BoxInUse.signIn(standIn);
        standIn.server.putFile("/reports/summer.txt", "a".getBytes(StandardCharsets.UTF_8));

        FileSearchActivity activity = search("holiday");
        TextView result = activity.findViewById(R.id.file_search_result);
        StandIn.await(() -> "Results (0)".equals(result.getText().toString()));
        // Zero hits swap the list for the empty-search view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_search_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.file_list).getVisibility());
    }
}
