/*
 * Checks FileApi's session-based calls against the server held by the StandIn rule, signing in as
 * "1" before each test. Each call reports to a Got, which records whichever callback arrives and
 * then sets a volatile done flag that Got.await polls. The list and upload helpers wrap the long
 * argument lists, and listing uses a fixed page size of 2 so that three root entries span two
 * pages. Outcomes are checked through the returned items and by looking at files in the server's
 * files dir.
 */
package xyz.britetra.space.network.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.StandIn;

/**
 * The box's file service through FileApi against the stand-in: what is uploaded is listed, found
 * and downloaded; folders, renames, moves, copies and deletes change the stand-in's folder; refused
 * tokens and missing files fail.
 */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    @Rule
    public StandIn standIn = new StandIn();
    private GatewayCommunicationBase comm;
    private Context context;

    /**
     * Collects what a FileApi callback got.
     */
    static class Got implements FileListCallback, FileItemCallback {
        /**
         * Written last in every callback, so the fields set before it are visible to the test
         * thread once await sees true.
         */
        volatile boolean done;
        Integer code;
        String msg;
        List<FileListItem> list;
        PageInfo pageInfo;
        Integer count;
        FileListItem item;
        String error;

        @Override
        public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count) {
            this.code = code;
            this.list = fileList;
            this.pageInfo = pageInfo;
            this.count = count;
            done = true;
        }

        @Override
        public void onSuccess(Integer code, String msg, String requestId, FileListItem data) {
            this.code = code;
            this.msg = msg;
            this.item = data;
            done = true;
        }

        /**
         * Only the code is kept; msg, list and item stay null.
         */
        @Override
        public void onFailed(Integer code, String msg, String requestId) {
            this.code = code;
            done = true;
        }

        /**
         * Leaves code null, so tests expecting a failure through this path check error instead of
         * code.
         */
        @Override
        public void onError(String msg) {
            error = msg;
            done = true;
        }

        /**
         * Returns this so calls can be chained; done is never reset, so each Got serves one call.
         */
        Got await() throws InterruptedException {
            StandIn.await(() -> done);
            return this;
        }
    }

    @Before
    public void signIn() throws Exception {
        comm = standIn.signIn("1");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Lists a folder (null for the root) with a page size of 2 and an optional category, using
     * every part of the signed-in session.
     */
    private Got list(UUID folder, int page, String category) throws InterruptedException {
        Got got = new Got();
        FileApi.getFileList(context, comm.getBoxUuid(), comm.getBoxBind(), folder, page, 2, null, category, comm.getBoxDomain(),
                comm.getAccessToken(), comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(), true, got);
        return got.await();
    }

    /**
     * Writes the bytes to a cache file of that name, then uploads it into the folder, or the root
     * when folder is null.
     */
    private Got upload(String name, byte[] data, UUID folder) throws Exception {
        File local = new File(context.getCacheDir(), name);
        Files.write(local.toPath(), data);
        Got got = new Got();
        FileApi.uploadFile(comm, local, folder, null, null, false, got);
        return got.await();
    }

    @Test
    public void uploadedFilesAreListedByPageFoundAndDownloaded() throws Exception {
        assertEquals(Integer.valueOf(200), upload("b.txt", "bee".getBytes(StandardCharsets.UTF_8), null).code);
        upload("a.jpg", new byte[]{1, 2, 3}, null);
        standIn.server.putFile("/docs/c.txt", "sea".getBytes(StandardCharsets.UTF_8));

        // The root holds the docs folder, a.jpg and b.txt, so count is 3 and two per page give 2
        // pages. The folder comes first, a.jpg follows on page 1, and b.txt is on page 2.
        Got first = list(null, 1, null);
        assertEquals(3, first.count.intValue());
        assertEquals(2, first.pageInfo.getTotal().intValue());
        assertEquals("docs", first.list.get(0).getName());
        assertTrue(first.list.get(0).getIs_dir());
        assertEquals("a.jpg", first.list.get(1).getName());
        assertEquals("b.txt", list(null, 2, null).list.get(0).getName());
        // The "picture" category keeps a.jpg and leaves out the text files.
        assertEquals("a.jpg", list(null, 1, "picture").list.get(0).getName());

        Got found = new Got();
        // The query "c.t" finds c.txt, whose path is the folder it sits in, "/docs/".
        FileApi.searchFiles(comm, "c.t", 1, 20, true, found);
        FileListItem c = found.await().list.get(0);
        assertEquals("/docs/", c.getPath());

        File target = new File(context.getCacheDir(), "down/c.txt");
        Got down = new Got();
        FileApi.downloadFile(comm, c.getUuid(), target, true, down);
        // The error is passed as the assertion message, so a download ending in onError shows its
        // reason.
        assertEquals(down.await().error, Integer.valueOf(200), down.code);
        assertArrayEquals("sea".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void folderRenameMoveCopyAndDeleteChangeTheBox() throws Exception {
        Got made = new Got();
        FileApi.createFolder(context, comm.getBoxUuid(), null, "photos", comm.getBoxDomain(), comm.getAccessToken(),
                comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(), true, made);
        FileListItem photos = made.await().item;
        assertTrue(new File(standIn.server.getFilesDir(), "photos").isDirectory());
        Got again = new Got();
        FileApi.createFolder(context, comm.getBoxUuid(), null, "photos", comm.getBoxDomain(), comm.getAccessToken(),
                comm.getSecretKey(), comm.getTransformation(), comm.getIvParams(), true, again);
        // Creating a folder that already exists comes back through onFailed with 1013 instead of a
        // new item.
        assertEquals(Integer.valueOf(1013), again.await().code);

        // Uploads into photos by its uuid; the item's uuid is used later for rename and for the
        // download after deletion.
        FileListItem file = upload("x.png", new byte[]{9}, UUID.fromString(photos.getUuid())).item;
        Got renamed = new Got();
        FileApi.renameFile(comm, file.getUuid(), "y.png", true, renamed);
        assertEquals("y.png", renamed.await().item.getName());
        assertTrue(new File(standIn.server.getFilesDir(), "photos/y.png").exists());

        Got copied = new Got();
        // The first call, with a null target and true, leaves a y.png at the root while the
        // original stays in photos. The second, with false, moves photos under /docs.
        FileApi.moveFiles(comm, Collections.singletonList(file.getUuid()), null, true, true, copied);
        copied.await();
        Got moved = new Got();
        FileApi.moveFiles(comm, Collections.singletonList(photos.getUuid()), UUID.fromString(standIn.server.uuidOf("/docs")), false, true, moved);
        standIn.server.putFile("/docs/keep.txt", new byte[0]);
        moved.await();
        assertTrue(new File(standIn.server.getFilesDir(), "y.png").exists());
        assertTrue(new File(standIn.server.getFilesDir(), "docs/photos/y.png").exists());

        Got deleted = new Got();
        // Deleting photos also removes the y.png inside it, so downloading that file's uuid
        // afterwards must end in onError.
        FileApi.deleteFiles(comm, Collections.singletonList(photos.getUuid()), true, deleted);
        assertEquals(Integer.valueOf(200), deleted.await().code);
        assertFalse(new File(standIn.server.getFilesDir(), "docs/photos").exists());
        Got gone = new Got();
        FileApi.downloadFile(comm, file.getUuid(), new File(context.getCacheDir(), "gone"), true, gone);
        assertNotNull(gone.await().error);
    }

    @Test
    public void thumbnailOfAPictureAndRefusedToken() throws Exception {
        // A 400 by 200 PNG is stored on the server; its thumbnail is read back from
        // getThumbImagePath and must be 200 pixels wide.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        standIn.server.putFile("/p.png", png.toByteArray());
        Got thumb = new Got();
        FileApi.downloadThumbnail(context, comm, standIn.server.uuidOf("/p.png"), true, thumb);
        thumb.await();
        java.awt.image.BufferedImage got = javax.imageio.ImageIO.read(new File(FileApi.getThumbImagePath(context, standIn.server.uuidOf("/p.png"))));
        assertEquals(200, got.getWidth());

        // Rebuilds the session with a token the server never issued, so listing fails through
        // onFailed with 401.
        comm = new GatewayCommunicationBase(comm.getBoxUuid(), "1", "box.example", "no-such-token", comm.getSecretKey(),
                comm.getTransformation(), comm.getIvParams());
        assertEquals(Integer.valueOf(401), list(null, 1, null).code);
    }
}
