/*
 * Checks how BoxConnectPresenter.isBoxTokenValid switches the box in use, with rows written
 * straight into BoxDatabase. Three bound boxes are stored: one in use, one with a valid token and
 * one expired. Checking the expired box must leave the statuses and alarms unchanged. Checking the
 * valid box must move the old box from "3" to "2", give the new box "3", make it the active box
 * and schedule its token alarm.
 */
package xyz.britetra.space.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Making a bound box the one in use (BoxConnectPresenter.isBoxTokenValid): the box in use before
 * steps back, the new one takes status 3 and its token alarm; an expired token changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores a bound box row whose token is the Gson form of a BritetraBoxToken that carries only
     * the expiry, in milliseconds.
     */
    private void addBox(String uuid, String status, long expire) {
        BritetraBoxToken token = new BritetraBoxToken();
        token.setTokenExpire(expire);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", uuid);
        box.put("bind", "1");
        box.put("status", status);
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(app, box, 1);
    }

    private String status(String uuid) {
        return BoxDatabase.queryBoxesByField(app, "uuid", uuid).get(0).get("status");
    }

    @Test
    public void boxWithValidTokenBecomesTheOneInUse() {
        long now = System.currentTimeMillis();
        addBox("old", "3", now + 3600_000L);
        addBox("new", "2", now + 3600_000L);
        addBox("stale", "2", now - 1000L);
        BoxConnectPresenter presenter = new BoxConnectPresenter();
        // The presenter gets the application context directly, without a view attached.
        presenter.context = app;

        assertFalse(presenter.isBoxTokenValid("stale"));
        assertEquals("3", status("old"));
        assertNull(AlarmDbUtil.getAlarmId("stale", "1"));

        assertTrue(presenter.isBoxTokenValid("new"));
        assertEquals("2", status("old"));
        assertEquals("3", status("new"));
        assertEquals("new", BoxDatabase.getActiveBoxUuid(app));
        assertNotNull(AlarmDbUtil.getAlarmId("new", "1"));
        // The expected trigger is the expiry minus 60_000 ms: now + 3_600_000 - 60_000 = now +
        // 3_540_000. The 1000 ms tolerance covers time passing between reading now and scheduling.
        assertEquals(now + 3600_000L - 60_000L,
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs(), 1000L);
    }
}
