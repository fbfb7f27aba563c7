/*
 * Builds the mine tab in a bare host activity against a box with an admin phone and a second
 * member's phone. It then clicks every member row and each settings row, checking which screen
 * each click starts. Clicks go through clicked, which runs posted work before reading the next
 * started activity; opens builds on it for single rows.
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.britetra.space.R;
import xyz.britetra.space.fragment.main.TabMineFragment;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.ui.mine.backup.BackupDetailActivity;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * The mine tab lists the box's members, the admin's own row allowing a leave and a member's row
 * removal and a new invite, and opens each mine screen from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the intent of the next activity started after the click. Without the idle, a start
     * posted to the main looper would not yet be recorded, and the result could be null.
     */
    private Intent clicked(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void opens(View tab, int row, Class<?> screen) {
        assertEquals(screen.getName(), clicked(tab.findViewById(row)).getComponent().getClassName());
    }

    @Test
    public void membersAndMineScreensOpenFromTheirRows() throws Exception {
        String phone = MineBox.withMember(standIn);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist for the lookups that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabMineFragment()).commitNow();
        View tab = host.findViewById(R.id.mine_member_container).getRootView();
        ViewGroup members = tab.findViewById(R.id.mine_member_container);
        // Two rows, one for each member the box lists.
        assertEquals(2, members.getChildCount());
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            Intent member = clicked(row);
            // Row order is not assumed: each row is matched by whether the uuid extra it sends is
            // this phone's own client uuid.
            boolean self = AlarmDbUtil.getClientUuid(app).equals(member.getStringExtra("uuid"));
            assertEquals(self ? "admin" : "member2", ((TextView) row.findViewById(R.id.mine_member_name)).getText().toString());
            assertEquals(self ? AlarmDbUtil.getClientUuid(app) : phone, member.getStringExtra("uuid"));
            // peek_state is 3 for the viewer's own row and 1 for the other member's row; a missing
            // extra reads as 0 and fails both cases.
            assertEquals(self ? 3 : 1, member.getIntExtra("peek_state", 0));
        }

        opens(tab, R.id.mine_layout_signature, NickOrSignatureEditActivity.class);
        opens(tab, R.id.mine_layout_gallery_sync, GallerySyncSettingActivity.class);
        opens(tab, R.id.mine_layout_auto_update, AutoUpdateSettingActivity.class);
        opens(tab, R.id.mine_layout_backup, BackupDetailActivity.class);
        opens(tab, R.id.mine_layout_password, ChangePasswordActivity.class);
    }
}
