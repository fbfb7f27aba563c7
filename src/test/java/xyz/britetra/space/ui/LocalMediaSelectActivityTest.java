package xyz.britetra.space.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import xyz.britetra.space.R;
import xyz.britetra.space.adapter.LocalMediaSelectAdapter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.network.StandIn;

/**
 * Picking two of an album's pictures uploads them into the box folder on top of the given stack,
 * and the picker returns 11; with the check state hidden, a picked row shows no mask.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaSelectActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void uploadsThePickedPicturesIntoTheChosenFolder() throws Exception {
        BoxInUse.signIn(standIn);
        // Putting keep.txt creates /trip on the server, so uuidOf("/trip") has a folder to name.
        standIn.server.putFile("/trip/keep.txt", "k".getBytes(StandardCharsets.UTF_8));
        ArrayStack<UUID> stack = new ArrayStack<>();
        stack.push(UUID.fromString("00000000-0000-0000-0000-000000000000"));
        // The trip folder's uuid goes on top of the stack; the header names the top of the stack
        // as the upload target.
        stack.push(UUID.fromString(standIn.server.uuidOf("/trip")));
        PhotoUpImageBucket bucket = new PhotoUpImageBucket();
        bucket.setBucketName("Camera");
        bucket.setImageList(new ArrayList<>());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
        for (int i = 1; i <= 3; i++) {
            File picture = new File(dir, "IMG_" + i + ".jpg");
            // Each file holds "picture i", so a wrong file landing under a right name would show
            // in the byte check below.
            Files.write(picture.toPath(), ("picture " + i).getBytes(StandardCharsets.UTF_8));
            LocalMediaUpItem item = new LocalMediaUpItem();
            item.setMediaId(String.valueOf(i));
            item.setMediaPath(picture.getPath());
            item.setDisplayName(picture.getName());
            bucket.getImageList().add(item);
        }
        // The stack travels as Gson JSON in the path extra, not as a serializable.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalMediaSelectActivity.class)
                .putExtra("imagelist", bucket).putExtra("bucketName", "Camera").putExtra("mediaType", 1)
                .putExtra("path", new Gson().toJson(stack));

        LocalMediaSelectActivity activity = Robolectric.buildActivity(LocalMediaSelectActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.media_list);
        // Rows 0 and 2 are IMG_1.jpg and IMG_3.jpg, and the button counts both: "Upload (2)".
        ListRows.row(list, 0).performClick();
        ListRows.row(list, 2).performClick();
        Button upload = activity.findViewById(R.id.media_upload);
        assertEquals("Upload (2)", upload.getText().toString());
        upload.performClick();
        // Code 11 is the same result the album list closes on.
        assertEquals(11, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        File onBox = new File(standIn.server.getFilesDir(), "trip");
        // Uploads finish after the picker has finished, so the test polls the server folder for
        // both files.
        StandIn.await(() -> new File(onBox, "IMG_1.jpg").exists() && new File(onBox, "IMG_3.jpg").exists());
        assertArrayEquals("picture 3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(onBox, "IMG_3.jpg").toPath()));
        // IMG_2.jpg, the row not tapped, is not uploaded.
        assertEquals(false, new File(onBox, "IMG_2.jpg").exists());

        LocalMediaSelectAdapter adapter = (LocalMediaSelectAdapter) list.getAdapter();
        // Hides the check state, then rebinds all rows so the change shows before row 1 is tapped.
        adapter.setCheckStateVisible(false);
        adapter.notifyDataSetChanged();
        View row = ListRows.row(list, 1);
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.img_mask).getVisibility());
    }
}
