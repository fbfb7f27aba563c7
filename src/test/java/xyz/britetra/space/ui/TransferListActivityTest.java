package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import xyz.britetra.space.R;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.FileProviderRoots;

/**
 * The transfer list: a running and a waiting download with their state, the waiting one
 * cancelled, the running one finishing at 100% and opening from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferListActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Lays the list out and returns the text of one view in one row.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) ListRows.row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void showsStateAndProgressAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileProviderRoots.forget();
        BoxInUse.signIn(standIn);
        standIn.server.putFile("/docs/a.txt", "first".getBytes(StandardCharsets.UTF_8));
        standIn.server.putFile("/docs/b.txt", "second".getBytes(StandardCharsets.UTF_8));
        String a = standIn.server.uuidOf("/docs/a.txt");
        String b = standIn.server.uuidOf("/docs/b.txt");
        ActivityController<TransferListActivity> controller = Robolectric.buildActivity(TransferListActivity.class).setup();
        TransferListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.transfer_list);
        // With no transfers yet, the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transfer_empty).getVisibility());

        // The sizes 5 and 6 are the byte lengths of "first" and "second". The newest download is
        // listed first, so b is row 0 and waits while a, in row 1, transfers.
        TransferManager.getInstance(app).download(a, "a.txt", 5);
        TransferManager.getInstance(app).download(b, "b.txt", 6);
        assertEquals("Download · Waiting · 0% of 6.0B", rowText(list, 0, R.id.transfer_state));
        assertEquals("Download · Transferring · 0% of 5.0B", rowText(list, 1, R.id.transfer_state));

        ListRows.row(list, 0).findViewById(R.id.transfer_cancel).performClick();
        // Cancelling removes b's record, looked up with the same 102 code used for a below, and
        // also removes its row.
        assertNull(TransferDatabase.getInstance(app).queryTransferItem(b, 102));
        assertEquals(1, list.getAdapter().getItemCount());

        // The download finishes in the background, so the test polls the database for a's finished
        // state.
        StandIn.await(() -> TransferDatabase.getInstance(app).queryTransferItem(a, 102).state == TransferItem.STATE_FINISHED);
        assertEquals("Download · Finished · 100% of 5.0B", rowText(list, 0, R.id.transfer_state));
        // A finished row hides its cancel button, and no transfer is left counted as running.
        assertEquals(View.GONE, ListRows.row(list, 0).findViewById(R.id.transfer_cancel).getVisibility());
        assertEquals(0, TransferManager.getInstance(app).getTransferringCount());

        ListRows.row(list, 0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent's data is a content URI; reading it back yields the downloaded bytes.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("first", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Destroys the activity so the test ends with the screen torn down.
        controller.destroy();
    }
}
