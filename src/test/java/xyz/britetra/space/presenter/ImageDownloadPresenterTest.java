/*
 * Checks both outcomes of ImageDownloadPresenter.downloadImage for a box picture on the StandIn
 * rule's server. A real 400x300 PNG must reach the view callback with its name and leave a
 * non-empty file at FileApi.getThumbImagePath for its uuid. A text file stored as sea.raw must
 * instead become a transfer record of type 102, and its local bytes must equal the stored ones.
 */
package xyz.britetra.space.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.ui.mine.MineBox;

/**
 * Showing a box picture: the compressed form when the box makes one, else (DownloadFallbackTask)
 * the original downloaded as a finished transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadPresenterTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the view callback; the first await waits for it to become non-null.
     */
    private String shown;

    @Test
    public void theCompressedPictureIsShownElseTheOriginalIsDownloaded() throws Exception {
        MineBox.use(standIn, "1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes a genuine PNG the server can shrink, while the raw file below is plain
        // text for the opposite case.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        standIn.server.putFile("/photos/sea.png", png.toByteArray());
        byte[] raw = "not a picture the box can shrink".getBytes(StandardCharsets.UTF_8);
        standIn.server.putFile("/photos/sea.raw", raw);
        ImageDownloadPresenter presenter = new ImageDownloadPresenter();
        presenter.attachView((imageName, original) -> shown = imageName, app);
        String boxUuid = standIn.server.getBoxUuid();

        String pngKey = standIn.server.uuidOf("/photos/sea.png");
        presenter.downloadImage(boxUuid, "1", "sea.png", "/photos/sea.png", png.size(), pngKey);
        StandIn.await(() -> shown != null);
        assertEquals("sea.png", shown);
        assertTrue(new File(FileApi.getThumbImagePath(app, pngKey)).length() > 0);

        String rawKey = standIn.server.uuidOf("/photos/sea.raw");
        presenter.downloadImage(boxUuid, "1", "sea.raw", "/photos/sea.raw", raw.length, rawKey);
        // shown already holds "sea.png" from the first step, so this wait is on the transfer row
        // keyed by the file uuid and type 102.
        StandIn.await(() -> TransferDatabase.getInstance(app).queryTransferItem(rawKey, 102) != null);
        TransferItem original = TransferDatabase.getInstance(app).queryTransferItem(rawKey, 102);
        // The test expects state 1000 for the finished row. localPath and fileName are joined with
        // no separator, so localPath must already end in one.
        assertEquals(1000, original.state);
        assertArrayEquals(raw, Files.readAllBytes(new File(original.localPath + original.fileName).toPath()));
    }
}
