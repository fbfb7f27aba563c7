/*
 * Schedules and cancels one-shot broadcast alarms through AlarmManager. Each alarm is identified
 * by an int id, which is also the PendingIntent request code, so scheduleAlarm and cancelAlarm
 * must be given the same id to act on the same alarm. The broadcast carries the id, trigger time
 * and name as extras. nextRequestCode hands out ids from a shared static counter.
 */
package xyz.britetra.space.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class AlarmScheduler {

    /**
     * Last id handed out by nextRequestCode; it starts at 0, so the first id is 1.
     */
    private static int requestCode;

    /**
     * Returns -1 when no AlarmManager is available, 0 when time is not in the future and nothing
     * is scheduled, and id once the alarm is set.
     */
    public static synchronized int scheduleAlarm(@NonNull Context context, long time, int id,
                                                 String name, long windowLengthMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return -1;
        }
        Intent intent = new Intent("xyz.britetra.space.action.ALARM").setPackage(context.getPackageName());
        intent.putExtra("id", id);
        intent.putExtra("time", time);
        intent.putExtra("name", name);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same action, package and
        // id, so rescheduling an id replaces its extras.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (time > System.currentTimeMillis()) {
            // With time one minute ahead and windowLengthMillis 300000, the alarm may fire
            // anywhere from one to six minutes from now; zero or less asks for the exact time.
            // RTC_WAKEUP reads time as wall-clock milliseconds and wakes the device.
            if (windowLengthMillis > 0) {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, time, windowLengthMillis,
                        pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
            return id;
        } else {
            return 0;
        }
    }

    public static void cancelAlarm(@NonNull Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Extras are left out because PendingIntent matching ignores them; the action, package and
        // request code alone identify the alarm.
        Intent intent = new Intent("xyz.britetra.space.action.ALARM").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts 1, 2, 3 and so on up to Integer.MAX_VALUE, then wraps back to 1, so it never yields 0
     * or a negative value.
     */
    public static int nextRequestCode() {
        if (requestCode < Integer.MAX_VALUE) {
            requestCode += 1;
        } else {
            requestCode = 1;
        }
        return requestCode;
    }
}
