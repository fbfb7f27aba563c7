/*
 * Drives the backup screens as a user would, building each screen from the intent the previous one
 * started and feeding its result back by hand through receiveResult. The first test puts two
 * backups on the StandIn server: the box's own, and one for old-box that needs a password and has
 * one member plus an avatar file. It then walks through choosing the source, entering the
 * password, choosing members and a merge restore. The second test skips both pickers and hands the
 * detail screen ten members at once, then checks that the restore stops at the member limit.
 */
package xyz.britetra.space.ui.mine.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreFileHelper;
import xyz.britetra.space.network.backup.RestoreUserBean;
import xyz.britetra.space.ui.mine.MineBox;
import xyz.britetra.space.view.password.PasswordLayout;

/**
 * Restoring a member from another box's backup: the source's password is refused three times
 * (the over-limit notice shows), then taken; leaving the member list with nobody chosen is
 * refused; the chosen member, merged, is on the box afterwards. A restore that would leave more
 * than ten members is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one member entry of a backup as a map, in a shape that Gson can also turn into a
     * RestoreUserBean.
     */
    private static Map<String, Object> user(String aoId, String name, String image) {
        Map<String, Object> user = new HashMap<>();
        user.put("aoId", aoId);
        user.put("personalName", name);
        user.put("image", image);
        return user;
    }

    /**
     * Clears the first child of the dialog's PasswordLayout before appending, so earlier attempts
     * are not added to the new one.
     */
    private void enter(Dialog dialog, String password) {
        EditText input = (EditText) ((PasswordLayout) dialog.findViewById(R.id.pass_layout)).getChildAt(0);
        input.setText("");
        input.append(password);
    }

    /**
     * Idles the main looper so posted list updates land, then measures the list and lays it out in
     * a 1000 by 1000 box. Until that layout, getChildAt has no rows to return.
     */
    private static RecyclerView idleList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void aMemberOfAnotherBoxsBackupIsRestored() throws Exception {
        MineBox.use(standIn, "1");
        // The box's own backup has no password; old-box needs 123456.
        standIn.server.addBackup(standIn.server.getBoxUuid(), null, Arrays.asList(user("1", "Dad", "/avatars/1.png")));
        standIn.server.addBackup("old-box", "123456", Arrays.asList(user("3", "Gran", "/avatars/gran.png")));
        // The avatar file for old-box's member sits beside the StandIn server's files folder. The
        // member screen later waits for its copy to appear at the header path.
        File avatar = new File(standIn.server.getFilesDir().getParentFile(), "backups/old-box/gran.png");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});

        BackupDetailActivity detail = Robolectric.buildActivity(BackupDetailActivity.class).setup().get();
        // Both backups must be listed before the source row is used.
        StandIn.await(() -> detail.sourceList.size() == 2);
        detail.findViewById(R.id.layout_source).performClick();
        Intent toSource = shadowOf(detail).getNextStartedActivityForResult().intent;
        RestoreSourceActivity source = Robolectric.buildActivity(RestoreSourceActivity.class, toSource).setup().get();
        assertEquals("/" + standIn.server.getBoxUuid(), ((TextView) source.findViewById(R.id.tv_self_folder_name)).getText().toString());

        idleList(source).getChildAt(0).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        // Makes three wrong attempts. After each one, the loop waits until a notice appears or the
        // dialog closes, then clears the notice so the next wait does not pass at once.
        for (String wrong : new String[]{"000000", "111111", "222222"}) {
            enter(password, wrong);
            StandIn.await(() -> !((TextView) password.findViewById(R.id.tv_notice)).getText().toString().isEmpty() || !password.isShowing());
            ((TextView) password.findViewById(R.id.tv_notice)).setText("");
        }
        assertFalse(password.isShowing());
        assertEquals(app.getString(R.string.password_over_limit),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_content)).getText().toString());

        // Tapping the row again opens a fresh password dialog. The right password finishes the
        // source screen with old-box as its result.
        idleList(source).getChildAt(0).performClick();
        enter(ShadowDialog.getLatestDialog(), "123456");
        StandIn.await(source::isFinishing);
        Intent chosen = shadowOf(source).getResultIntent();
        assertEquals("old-box", ((RestoreDataBean) chosen.getSerializableExtra("selectSource")).folderName);
        shadowOf(detail).receiveResult(toSource, Activity.RESULT_OK, chosen);

        detail.findViewById(R.id.layout_users).performClick();
        Intent toUsers = shadowOf(detail).getNextStartedActivityForResult().intent;
        RestoreUserActivity users = Robolectric.buildActivity(RestoreUserActivity.class, toUsers).setup().get();
        RecyclerView userRows = idleList(users);
        // Waits until the member's avatar is saved at the header path before touching the rows.
        StandIn.await(() -> new File(RestoreFileHelper.getHeaderPath(app, "old-box", "3")).exists());
        users.findViewById(R.id.img_all_state).performClick();
        // After the tap above, no member is chosen, so back keeps the screen open and shows the
        // toast instead.
        users.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(users.isFinishing());
        assertEquals("请至少选择一个成员", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Choosing the single row lets the same back press finish the screen, with the member list
        // as its result.
        userRows.getChildAt(0).performClick();
        users.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(users.isFinishing());
        Intent picked = shadowOf(users).getResultIntent();
        assertTrue(((List<RestoreUserBean>) picked.getSerializableExtra("userList")).get(0).isSelected());
        shadowOf(detail).receiveResult(toUsers, Activity.RESULT_OK, picked);

        detail.findViewById(R.id.btn_restore).performClick();
        // Picks merge in the restore dialog and waits for the done state text. Afterwards the
        // restored member is on the box as 3, with the backup's name as nickname.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_merge).performClick();
        TextView state = detail.findViewById(R.id.tv_restore_state);
        StandIn.await(() -> app.getString(R.string.restore_state_done).equals(state.getText().toString()));
        assertEquals("Gran", standIn.server.getMember("3").get("nickName"));
    }

    @Test
    public void aRestoreBeyondTenMembersIsNotSent() throws Exception {
        MineBox.use(standIn, "1");
        List<Map<String, Object>> family = new ArrayList<>();
        // aoIds 2 to 11 make ten members. With the admin already on the box, that gives eleven,
        // one past the ten-member limit.
        for (int i = 2; i <= 11; i++) {
            family.add(user(String.valueOf(i), "Kin" + i, i + ".png"));
        }
        standIn.server.addBackup("big-box", null, family);
        // Round-trips the maps through Gson to get the same members as RestoreUserBean, the type
        // the detail screen reads from userList.
        List<RestoreUserBean> chosen = new Gson().fromJson(new Gson().toJson(family), new TypeToken<List<RestoreUserBean>>() { }.getType());
        RestoreDataBean source = new RestoreDataBean();
        source.folderName = "big-box";

        BackupDetailActivity detail = Robolectric.buildActivity(BackupDetailActivity.class).setup().get();
        detail.findViewById(R.id.layout_source).performClick();
        // Hands back the source and the member list in one result, so neither picker screen is
        // built.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selectSource", source).putExtra("userList", new ArrayList<>(chosen)));
        detail.findViewById(R.id.btn_restore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_merge).performClick();
        // The limit state shows without any wait, and member 2 is not on the box.
        assertEquals(app.getString(R.string.restore_state_member_limit), ((TextView) detail.findViewById(R.id.tv_restore_state)).getText().toString());
        assertNull(standIn.server.getMember("2"));
    }
}
