/*
 * Opens FilePreviewActivity for files put on the StandIn server, identifying each one by the uuid
 * the server assigns to its path, and waits for the screen to settle. setUp signs in a box before
 * each test. tearDown destroys only the controller that open stored last, so a test that opens a
 * second screen must destroy the first itself. The tests cover a picture the server can shrink,
 * one it cannot, a video handed to the player, and a file deleted from the server before opening.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import xyz.britetra.space.R;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;

/**
 * Previewing a box file: a picture is downloaded to the phone, added to its pictures (dated in
 * seconds) and shown, a video goes to the
 * player once it is on the phone, a file gone from the box leaves the failure shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Holds the controller of the most recently opened screen; tearDown destroys only this one.
     */
    private ActivityController<FilePreviewActivity> controller;

    @Before
    public void setUp() throws Exception {
        BoxInUse.signIn(standIn);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds the intent the preview screen reads. The name is the part after the last slash, path
     * is always "/photos/" whatever the box path, and time is 0. The uuid lookup needs the file to
     * be on the server first.
     */
    private FilePreviewActivity open(String boxPath, long size) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePreviewActivity.class)
                .putExtra("name", boxPath.substring(boxPath.lastIndexOf('/') + 1)).putExtra("path", "/photos/")
                .putExtra("uuid", standIn.server.uuidOf(boxPath)).putExtra("size", size).putExtra("time", 0L);
        controller = Robolectric.buildActivity(FilePreviewActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void pictureShowsItsCompressedFormElseTheOriginalIsDownloaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 400x300 PNG lets the server make a compressed form. The shown bitmap is expected
        // at width 200, and no original should land in the download directory.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        standIn.server.putFile("/photos/cat.png", png.toByteArray());
        FilePreviewActivity activity = open("/photos/cat.png", png.size());
        ImageView image = activity.findViewById(R.id.preview_image);
        StandIn.await(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(200, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertFalse(new File(TransferManager.getDownloadDir(activity), "cat.png").exists());
        // Destroyed here because open replaces controller, and tearDown would otherwise destroy
        // only the second screen.
        controller.destroy();

        // These bytes are not an image, so no compressed form can be made and the screen downloads
        // the original instead.
        byte[] broken = "no picture the box can shrink".getBytes(StandardCharsets.UTF_8);
        standIn.server.putFile("/photos/dog.png", broken);
        FilePreviewActivity second = open("/photos/dog.png", broken.length);
        String uuid = standIn.server.uuidOf("/photos/dog.png");
        StandIn.await(() -> second.findViewById(R.id.preview_image).getVisibility() == View.VISIBLE);
        // The transfer database must record this uuid's transfer as finished, and the downloaded
        // file must match the stored bytes exactly.
        assertEquals(TransferItem.STATE_FINISHED, TransferDatabase.getInstance(second).queryTransferItem(uuid, 102).state);
        assertArrayEquals(broken, Files.readAllBytes(new File(TransferManager.getDownloadDir(second), "dog.png").toPath()));
    }

    @Test
    public void videoPlaysOnceOnThePhone() throws Exception {
        byte[] clip = "not really a video".getBytes(StandardCharsets.UTF_8);
        standIn.server.putFile("/clips/walk.mp4", clip);

        FilePreviewActivity activity = open("/clips/walk.mp4", clip.length);
        // The player starts only after the download completes, so the test waits until some
        // activity has been started.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the local path in the download directory, not the box path.
        assertEquals(new File(TransferManager.getDownloadDir(activity), "walk.mp4").getPath(), started.getStringExtra("path"));
    }

    @Test
    public void fileGoneFromTheBoxShowsTheFailure() throws Exception {
        File onBox = standIn.server.putFile("/docs/notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String uuid = standIn.server.uuidOf("/docs/notes.txt");
        assertNotNull(uuid);
        // Deleting the server's file after its uuid is taken leaves an entry whose content is
        // gone, so the download fails.
        onBox.delete();

        FilePreviewActivity activity = open("/docs/notes.txt", 5);
        TextView status = activity.findViewById(R.id.preview_status);
        StandIn.await(() -> activity.getString(R.string.preview_failed).equals(status.getText().toString()));
        // The open button stays hidden when the preview fails.
        assertEquals(View.GONE, activity.findViewById(R.id.preview_open).getVisibility());
    }
}
