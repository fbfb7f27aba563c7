/*
 * Seeds the fake media-store provider with five picture rows, each backed by a real file in a
 * temporary folder. It then opens the album list and waits for its rows to appear before reading
 * titles and counts. Tapping the Camera row is checked through the intent the activity starts, and
 * that same intent is fed back with result code 11 to check that the list finishes.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.MediaStoreRows;

/**
 * The phone's albums: the scan goes on past a picture named without a dot (or with a dot only in
 * its folder's name) and leaves it out; a tapped album goes to the picker with its pictures, and
 * the picker's result 11 closes the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumListActivityTest {
    /**
     * A new temporary folder for each test, so the picture files of one run are not seen by
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a three-byte file at the given path and adds the matching row to the provider's
     * shared list. The bucket name is also used as the bucket id, and the modified time differs
     * per id.
     */
    private void addPicture(long id, String bucket, File file) throws Exception {
        file.getParentFile().mkdirs();
        // Three bytes, so the file's real length agrees with the SIZE column of 3.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // _ID, DATA, SIZE, BUCKET_DISPLAY_NAME, BUCKET_ID, DATE_MODIFIED, MIME_TYPE
        MediaStoreRows.ROWS.add(new Object[]{id, file.getPath(), 3L, bucket, bucket, 1700000000L + id, "image/png"});
    }

    @Test
    public void listsAlbumsPastNamesWithoutDotAndOpensOne() throws Exception {
        // ROWS is a static list, so it is emptied first; otherwise rows left by an earlier test
        // would show up in this scan.
        MediaStoreRows.ROWS.clear();
        // Registers MediaStoreRows under the MediaStore authority, so the activity's media queries
        // read ROWS.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        File root = folder.getRoot();
        addPicture(1, "Camera", new File(root, "Camera/IMG_1.png"));
        // Pictures 2 and 4 have no dot in the file name, and picture 4 has one only in its folder,
        // v1.2. The test expects both to be left out, which keeps IMG_1.png, IMG_3.jpg and
        // shot.png: All has 3, Camera 2, Shots 1, and there is no v1.2 album.
        addPicture(2, "Camera", new File(root, "Camera/IMG_2"));
        addPicture(3, "Camera", new File(root, "Camera/IMG_3.jpg"));
        addPicture(4, "v1.2", new File(root, "v1.2/noext"));
        addPicture(5, "Shots", new File(root, "Shots/shot.png"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalAlbumListActivity.class)
                .putExtra("mediaType", 1).putExtra("path", "");
        LocalAlbumListActivity activity = Robolectric.buildActivity(LocalAlbumListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_local_albums);
        // The list fills after setup returns, so the test polls until it holds exactly the three
        // albums.
        StandIn.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("All", ((TextView) ListRows.row(list, 0).findViewById(R.id.album_title_tv)).getText().toString());
        assertEquals("3张", ((TextView) ListRows.row(list, 0).findViewById(R.id.alubm_desc_tv)).getText().toString());
        assertEquals("Camera", ((TextView) ListRows.row(list, 1).findViewById(R.id.album_title_tv)).getText().toString());
        assertEquals("2张", ((TextView) ListRows.row(list, 1).findViewById(R.id.alubm_desc_tv)).getText().toString());

        // Row 1 is Camera; its bucket travels to the picker as the serializable imagelist extra,
        // with IMG_1.png first.
        ListRows.row(list, 1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalMediaSelectActivity.class.getName(), picker.getComponent().getClassName());
        PhotoUpImageBucket bucket = (PhotoUpImageBucket) picker.getSerializableExtra("imagelist");
        assertEquals(2, bucket.getImageList().size());
        assertEquals("IMG_1.png", bucket.getImageList().get(0).getDisplayName());

        // Hands the picker's intent back as if it returned code 11 with no data.
        shadowOf(activity).receiveResult(picker, 11, null);
        assertTrue(activity.isFinishing());
    }
}
