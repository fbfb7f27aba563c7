/*
 * Calls the static helpers of BoxDatabase and AlarmDbUtil against the Robolectric application
 * context and reads the results back through the same helpers. Rows are found by their uuid and
 * bind pair, and in these tests the active box is the row whose status is 3. Change notification
 * is checked by registering one observer on both content URIs.
 */
package xyz.britetra.space.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.util.AlarmDbUtil;

@RunWith(RobolectricTestRunner.class)
public class BoxDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a row map; a null status is left out so queries match on uuid and bind only, while a
     * null bind is still put and must be removed by hand.
     */
    private static Map<String, String> box(String uuid, String bind, String status) {
        Map<String, String> values = new HashMap<>();
        values.put("uuid", uuid);
        values.put("bind", bind);
        if (status != null) {
            values.put("status", status);
        }
        return values;
    }

    @Test
    public void rowsAreKeyedByUuidAndBind() {
        BoxDatabase.insertBox(context, box("a", "1", "3"), 0);
        // The same uuid with bind -1 makes a second row rather than replacing the one with bind 1.
        BoxDatabase.insertBox(context, box("a", "-1", "2"), 0);
        Map<String, String> noBind = box("b", null, "2");
        noBind.remove("bind");
        BoxDatabase.insertBox(context, noBind, -1);

        // Only the a/-1 row changes to status 1; the a/1 row keeps status 3.
        BoxDatabase.updateBox(context, box("a", "-1", "1"));

        assertEquals("3", BoxDatabase.queryBox(context, box("a", "1", null)).get(0).get("status"));
        assertEquals("1", BoxDatabase.queryBox(context, box("a", "-1", null)).get(0).get("status"));
        // A row inserted without a bind key reads back with bind -1.
        assertEquals("-1", BoxDatabase.queryBoxesByField(context, "uuid", "b").get(0).get("bind"));
        // Every column comes back, unset ones as null.
        Map<String, String> active = BoxDatabase.queryBoxesByField(context, "status", "3").get(0);
        assertTrue(active.containsKey("token"));
        assertNull(active.get("token"));
        assertEquals("a", BoxDatabase.getActiveBoxUuid(context));

        BoxDatabase.deleteBox(context, box("a", "1", null));
        // Deleting the status 3 row leaves no active box and two rows, a/-1 and b.
        assertNull(BoxDatabase.getActiveBoxUuid(context));
        assertEquals(2, BoxDatabase.queryAllBoxes(context).size());
    }

    @Test
    public void notifyReachesObserversOfBothUris() {
        List<Uri> changes = new ArrayList<>();
        // The handler on the main looper posts onChange, so the looper is idled before the list is
        // read.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        context.getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(DatabaseContract.ACCOUNTS_CONTENT_URI, true, observer);

        BoxDatabase.notifyBoxChanged(context);
        ShadowLooper.idleMainLooper();

        assertTrue(changes.contains(DatabaseContract.CONTENT_URI));
        assertTrue(changes.contains(DatabaseContract.ACCOUNTS_CONTENT_URI));
    }

    @Test
    public void alarmRecordKeepsItsIdWhenTheBoxIsActivatedAgain() {
        assertNull(AlarmDbUtil.getAlarmId("a", "1"));
        // Activating a box adds no alarm id, a saved id of 7 survives a second activation, and
        // saving 8 overwrites it.
        AlarmDbUtil.setActiveBox(context, "a", "1");
        assertNull(AlarmDbUtil.getAlarmId("a", "1"));
        AlarmDbUtil.saveAlarmId("a", "1", 7);
        AlarmDbUtil.setActiveBox(context, "a", "1");
        assertEquals(Integer.valueOf(7), AlarmDbUtil.getAlarmId("a", "1"));
        AlarmDbUtil.saveAlarmId("a", "1", 8);
        assertEquals(Integer.valueOf(8), AlarmDbUtil.getAlarmId("a", "1"));
    }
}
