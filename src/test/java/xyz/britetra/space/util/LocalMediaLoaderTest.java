package xyz.britetra.space.util;

import static org.junit.Assert.assertEquals;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.network.StandIn;

/**
 * The album scan goes on past a picture whose name has no dot, or a dot only in its folder's
 * name, and skips it, keeping the rest in their buckets.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void addPicture(long id, String bucket, File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // _ID, DATA, SIZE, BUCKET_DISPLAY_NAME, BUCKET_ID, DATE_MODIFIED, MIME_TYPE
        MediaStoreRows.ROWS.add(new Object[]{id, file.getPath(), 3L, bucket, bucket, 1700000000L + id, "image/png"});
    }

    @Test
    public void nameWithoutDotIsSkippedAndTheScanGoesOn() throws Exception {
        MediaStoreRows.ROWS.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        File root = folder.getRoot();
        addPicture(1, "Camera", new File(root, "Camera/IMG_1.png"));
        addPicture(2, "Camera", new File(root, "Camera/IMG_2"));
        addPicture(3, "v1.2", new File(root, "v1.2/noext"));
        addPicture(4, "Shots", new File(root, "Shots/shot.png"));

        List<PhotoUpImageBucket> loaded = new ArrayList<>();
        List<LocalMediaUpItem> all = new ArrayList<>();
        LocalMediaLoader loader = LocalMediaLoader.newInstance();
        loader.init(RuntimeEnvironment.getApplication(), 1);
        loader.setAlbumListListener((buckets, allItems) -> {
            loaded.addAll(buckets);
            all.addAll(allItems);
        });
        loader.execute(false);
        StandIn.await(() -> !loaded.isEmpty());

        assertEquals(2, all.size());
        assertEquals("IMG_1.png", all.get(0).getDisplayName());
        assertEquals("shot.png", all.get(1).getDisplayName());
        assertEquals(2, loaded.size());
    }
}
