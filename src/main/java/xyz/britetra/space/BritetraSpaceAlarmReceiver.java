package xyz.britetra.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xyz.britetra.space.util.LogUtil;

/**
 * Receives the token alarms that AlarmScheduler arms (action xyz.britetra.space.action.ALARM, the
 * box uuid in "name") and has BritetraSpaceService refresh that box's token.
 */
public class BritetraSpaceAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = BritetraSpaceAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "alarm " + intent.getIntExtra("id", 0) + " for " + intent.getStringExtra("name"));
        Intent serviceIntent = new Intent(context, BritetraSpaceService.class);
        serviceIntent.setAction(BritetraSpaceService.ACTION_TOKEN);
        serviceIntent.putExtra("box_uuid", intent.getStringExtra("name"));
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
