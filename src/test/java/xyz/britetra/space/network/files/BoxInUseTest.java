/*
 * Exercises Context-based calls of FileApi, UserInfoApi, GatewayClient and RestoreFileHelper that
 * work on the box in use, which the @Before step sets by signing in and passing the session to
 * StandIn.useBox. Transfer outcomes arrive as TransferStateEvent posts on the event bus. This
 * object registers before each test and unregisters after it, collecting the events in a list.
 * Each test starts a call, polls with StandIn.await until the callback value or file it expects
 * appears, then checks the server's files, the TransferDatabase or the BoxDatabase.
 */
package xyz.britetra.space.network.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.backup.RestoreFileHelper;
import xyz.britetra.space.network.backup.RestoreUserBean;
import xyz.britetra.space.network.backup.RestoreUsersListener;
import xyz.britetra.space.network.backup.RestoreUsersResponseBody;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.network.gateway.VersionCheckCallback;
import xyz.britetra.space.network.gateway.VersionCheckResponseBody;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.EventBusUtil;

/**
 * The calls made for the box in use (read from the box table): the sync folder is made, filled by
 * autoUpload and listed; a download lands on the phone; each transfer is posted and recorded, a
 * missing file as failed; members, versions and backups are read.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxInUseTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * A CopyOnWriteArrayList lets events added by the subscriber be read by the test thread
     * without further locking, whatever thread posts them.
     */
    private final List<TransferStateEvent> events = new CopyOnWriteArrayList<>();
    private Context context;

    /**
     * Receives events only between the register and unregister calls below.
     */
    @Subscribe
    public void onEvent(TransferStateEvent event) {
        events.add(event);
    }

    @Before
    public void useBox() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // useBox stores this session as the box in use, which every Context-based call below
        // reads, so it must run before the tests.
        GatewayCommunicationBase comm = standIn.signIn("1");
        StandIn.useBox(comm);
        EventBusUtil.register(this);
    }

    /**
     * Unregistering stops the bus from holding this test instance and delivering events to it
     * after the test ends.
     */
    @After
    public void unregister() {
        EventBusUtil.unregister(this);
    }

    @Test
    public void syncFolderIsMadeFilledAndListed() throws Exception {
        // A one-slot array lets the anonymous callback write the reply; it is reset to null
        // between calls so the second await waits for a fresh reply.
        SyncFolderResponseBody[] folder = new SyncFolderResponseBody[1];
        FolderResultCallback callback = new FolderResultCallback() {
            @Override
            public void onFolderResult(boolean result, SyncFolderResponseBody body) {
                folder[0] = body;
            }

            @Override
            public void onRequestError(String errorMsg) {
            }
        };
        FileApi.getSyncFolder(context, callback);
        StandIn.await(() -> folder[0] != null);
        // Before createSyncFolder the reply carries null results, so no sync folder exists yet.
        assertEquals(null, folder[0].getResults());
        folder[0] = null;
        FileApi.createSyncFolder(context, callback);
        StandIn.await(() -> folder[0] != null);
        // Joins the folder's path and name with a trailing slash so that file names can be
        // appended; for example, path "/" and name "Sync" give "/Sync/".
        String path = folder[0].getResults().path + folder[0].getResults().name + "/";

        File photo = new File(context.getCacheDir(), "IMG_1.jpg");
        Files.write(photo.toPath(), new byte[]{7, 7});
        // The local folder string ends in "/" because the file name is appended to it. events is
        // read without await, so both autoUpload calls post their events before returning: 1000
        // for the real photo first, then 1040 for the missing gone.jpg.
        FileApi.autoUpload(context, context.getCacheDir().getPath() + "/", "IMG_1.jpg", path, true);
        FileApi.autoUpload(context, context.getCacheDir().getPath() + "/", "gone.jpg", path, true);
        assertEquals(1000, events.get(0).state);
        assertEquals(1040, events.get(1).state);
        // The transfer record is looked up by file name and type 103, and the uploaded file must
        // now exist under the server's files dir at the sync path.
        assertEquals(103, TransferDatabase.getInstance(context).queryTransferItem("IMG_1.jpg", 103).transferType);
        assertTrue(new File(standIn.server.getFilesDir(), path + "IMG_1.jpg").exists());

        Object[] listed = new Object[1];
        // FileApiTest.Got is reused as the listener, but only the file list is kept.
        FileApi.getFileList(context, "0", path, new FileApiTest.Got() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count) {
                listed[0] = fileList;
            }
        });
        StandIn.await(() -> listed[0] != null);
        assertEquals("IMG_1.jpg", ((List<FileListItem>) listed[0]).get(0).getName());
    }

    @Test
    public void downloadLandsOnThePhone() throws Exception {
        standIn.server.putFile("/a/notes.txt", "hi".getBytes());
        // Starts one download of a real file and one with an unknown uuid, then waits for both
        // events. Their order is not fixed, so the 1000 event is picked as done and the other must
        // be 1040.
        FileApi.downloadFile(context, standIn.server.getBoxUuid(), "1", "/a/notes.txt", 2, standIn.server.uuidOf("/a/notes.txt"), true);
        FileApi.downloadFile(context, standIn.server.getBoxUuid(), "1", "/a/none.txt", 2, "no-such-uuid", false);
        StandIn.await(() -> events.size() == 2);
        TransferStateEvent done = events.get(0).state == 1000 ? events.get(0) : events.get(1);
        assertEquals(1040, (events.get(0) == done ? events.get(1) : events.get(0)).state);
        // The type 102 record found by the event's keyName gives localPath plus fileName, where
        // the downloaded bytes "hi" must be.
        TransferItem item = TransferDatabase.getInstance(context).queryTransferItem(done.keyName, 102);
        assertEquals("hi", new String(Files.readAllBytes(new File(item.localPath + item.fileName).toPath())));
    }

    @Test
    public void membersAndVersionsOfTheBoxInUse() throws Exception {
        // syncUserInfo fills the BoxDatabase in the background; the await waits until the active
        // user map is non-null before its first user is read.
        UserInfoApi.syncUserInfo(standIn.server.getBoxUuid(), "1", "box.example", true);
        StandIn.await(() -> BoxDatabase.getActiveUserInfoMap(context) != null);
        Map<String, UserInfo> users = BoxDatabase.getActiveUserInfoMap(context);
        assertEquals("admin", users.values().iterator().next().getNickName());

        // Writes versions.json into the rule's folder to set what the version checks return: app
        // 9.0 with download app.apk, and box current 1.2 with latest 1.1.
        Files.write(new File(standIn.folder.getRoot(), "box/versions.json").toPath(), ("{\"app\":{\"pkgVersion\":\"9.0\","
                + "\"downloadUrl\":\"app.apk\"},\"box\":{\"current\":\"1.2\",\"latest\":{\"pkgVersion\":\"1.1\"}}}").getBytes());
        VersionCheckResponseBody[] got = new VersionCheckResponseBody[2];
        String[] current = new String[1];
        // The call with false reports a new version whose download URL is the server URL plus
        // platform/v1/api/app/download/app.apk; the call with true reports none.
        // getCurrentBoxVersion reports "1.2".
        GatewayClient.checkVersion(context, false, callback(got, 0));
        GatewayClient.checkVersion(context, true, callback(got, 1));
        GatewayClient.getCurrentBoxVersion(context, (success, msg) -> current[0] = msg);
        StandIn.await(() -> got[0] != null && got[1] != null && current[0] != null);
        assertTrue(got[0].results.newVersionExist);
        assertEquals(standIn.server.getUrl() + "platform/v1/api/app/download/app.apk", got[0].results.latestAppPkg.downloadUrl);
        assertEquals(false, got[1].results.newVersionExist);
        assertEquals("1.2", current[0]);
    }

    /**
     * Each check gets its own slot in got, so two replies arriving in either order never overwrite
     * each other.
     */
    private static VersionCheckCallback callback(VersionCheckResponseBody[] got, int index) {
        return new VersionCheckCallback() {
            @Override
            public void onSuccess(VersionCheckResponseBody result) {
                got[index] = result;
            }

            @Override
            public void onError(String msg) {
            }
        };
    }

    @Test
    public void backupMembersNeedThePasswordAndAvatarsArrive() throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("aoId", "2");
        user.put("personalName", "Ann");
        user.put("image", "/heads/ann.png");
        // Adds backup "box-2024" with password "pw" and one member, Ann, with aoId 2 and avatar
        // path /heads/ann.png.
        standIn.server.addBackup("box-2024", "pw", Collections.singletonList(user));
        String[] failed = new String[1];
        List<RestoreUserBean> users = new CopyOnWriteArrayList<>();
        RestoreUsersListener listener = new RestoreUsersListener() {
            @Override
            public void onUsersLoaded(RestoreUsersResponseBody body) {
                users.addAll(body.results.userList);
            }

            @Override
            public void onUsersLoadFailed(String message) {
                failed[0] = message;
            }
        };
        // Both loads run together; the await below waits for both the failure message from the
        // wrong password and the user list from the right one.
        RestoreFileHelper.getRestoreUsers(context, "box-2024", "wrong", listener);
        RestoreFileHelper.getRestoreUsers(context, "box-2024", "pw", listener);
        StandIn.await(() -> failed[0] != null && !users.isEmpty());
        assertEquals("1028", failed[0]);
        assertEquals("Ann", users.get(0).getPersonalName());

        // The avatar file is placed under box/backups/box-2024/ in the rule's folder.
        // downloadHeader fetches it, and the final await on getHeaderPath for member 2 is the
        // test's only check that it arrived.
        File head = new File(standIn.folder.getRoot(), "box/backups/box-2024/ann.png");
        head.getParentFile().mkdirs();
        Files.write(head.toPath(), new byte[]{3});
        RestoreFileHelper.downloadHeader(context, "box-2024", "2", "ann.png");
        StandIn.await(() -> new File(RestoreFileHelper.getHeaderPath(context, "box-2024", "2")).exists());
    }
}
