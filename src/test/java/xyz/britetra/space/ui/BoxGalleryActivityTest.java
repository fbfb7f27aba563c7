/*
 * Drives BoxGalleryActivity under Robolectric against the StandIn rule's server. The first test
 * stores two PNGs at different folder depths and one text file. A grid count of 2 therefore shows
 * both that nested pictures are found and that non-pictures are left out. It then works the check
 * box, the preview tap and a delete through the confirmation dialog. The second test starts the
 * screen with no box stored, and the third uses BoxGalleryAdapter alone in a plain activity.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import xyz.britetra.space.R;
import xyz.britetra.space.adapter.BoxGalleryAdapter;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.StandIn;

/**
 * The box gallery: the box's pictures (and only those) in the grid with their thumbnails, a
 * checked picture selected and unchecked again, a tap opening the preview, a checked picture
 * deleted from the selection bar; with no box in use the
 * failure shows. A check with no selection listener still selects and unselects the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxGalleryActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Kept so tearDown can destroy whichever gallery a test built; the third test never sets it.
     */
    private ActivityController<BoxGalleryActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void showsSelectsAndOpensTheBoxPictures() throws Exception {
        // Stores a box row with status "3" and a fresh token for the activity to list from.
        BoxInUse.signIn(standIn);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        standIn.server.putFile("/photos/a.png", png.toByteArray());
        // putFile returns the stored file, kept so the test can check that the delete removed it
        // from the server's storage.
        File b = standIn.server.putFile("/photos/trip/b.png", png.toByteArray());
        standIn.server.putFile("/docs/c.txt", "text".getBytes(StandardCharsets.UTF_8));

        controller = Robolectric.buildActivity(BoxGalleryActivity.class).setup();
        BoxGalleryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.gallery_list);
        StandIn.await(() -> list.getAdapter().getItemCount() == 2);
        // The returned view is unused; the call only fetches row 0 before the waits on its
        // neighbour.
        ListRows.row(list, 0);
        // A BitmapDrawable marks a loaded thumbnail. Width 40 matches the 40x30 test PNG.
        StandIn.await(() -> ((ImageView) ListRows.row(list, 1).findViewById(R.id.image_item)).getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) ((ImageView) ListRows.row(list, 0).findViewById(R.id.image_item)).getDrawable()).getBitmap().getWidth());

        // The click target is the check layout, not the check box. One click selects, a second
        // unselects, and selectedFiles and the title follow each time.
        ListRows.row(list, 1).findViewById(R.id.layout_check).performClick();
        assertTrue(((CheckBox) ListRows.row(list, 1).findViewById(R.id.checkbox_select)).isChecked());
        assertEquals(1, activity.presenter.selectedFiles.size());
        assertEquals("1 selected", ((TextView) activity.findViewById(R.id.title_bar_title)).getText().toString());
        ListRows.row(list, 1).findViewById(R.id.layout_check).performClick();
        assertFalse(((CheckBox) ListRows.row(list, 1).findViewById(R.id.checkbox_select)).isChecked());
        assertEquals(0, activity.presenter.selectedFiles.size());

        // Clicking the row itself opens the preview, and row 0 must be a.png, so the grid lists it
        // before the nested b.png.
        ListRows.row(list, 0).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("a.png", preview.getStringExtra("name"));
        assertEquals(standIn.server.uuidOf("/photos/a.png"), preview.getStringExtra("uuid"));

        // b.png is checked again and deleted. After confirmation the grid drops to one row, the
        // server file is gone and the bottom selection bar is hidden.
        ListRows.row(list, 1).findViewById(R.id.layout_check).performClick();
        activity.findViewById(R.id.select_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(b.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_bottom).getVisibility());
    }

    @Test
    public void withNoBoxInUseTheFailureShows() {
        // BoxInUse is not called here, so no box row exists and the status view must show the
        // failure string.
        controller = Robolectric.buildActivity(BoxGalleryActivity.class).setup();
        BoxGalleryActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.gallery_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.gallery_failed), status.getText().toString());
    }

    @Test
    public void checkWithNoListenerKeepsThePictureInStep() {
        // A bare Activity only supplies a context. The adapter has no selection listener, so the
        // check must still flip the file's selected flag and the check box by itself.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoxGalleryAdapter adapter = new BoxGalleryAdapter(activity);
        CustomizeFile file = new CustomizeFile();
        file.setId("x");
        file.setName("a.png");
        adapter.items.add(file);
        RecyclerView list = new RecyclerView(activity);
        // A RecyclerView lays out no rows until it has a layout manager.
        list.setLayoutManager(new GridLayoutManager(activity, 4));
        list.setAdapter(adapter);

        ListRows.row(list, 0).findViewById(R.id.layout_check).performClick();
        assertTrue(file.isSelected());
        ListRows.row(list, 0).findViewById(R.id.layout_check).performClick();
        assertFalse(file.isSelected());
        assertFalse(((CheckBox) ListRows.row(list, 0).findViewById(R.id.checkbox_select)).isChecked());
    }
}
