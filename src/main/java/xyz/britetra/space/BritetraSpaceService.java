package xyz.britetra.space;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.callback.SpaceCallback;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.gateway.AlgorithmConfig;
import xyz.britetra.space.network.gateway.CreateTokenInfo;
import xyz.britetra.space.network.gateway.CreateTokenTask;
import xyz.britetra.space.network.gateway.RefreshTokenInfo;
import xyz.britetra.space.network.gateway.RefreshTokenTask;
import xyz.britetra.space.network.gateway.TokenCallback;
import xyz.britetra.space.network.gateway.TransportationConfig;
import xyz.britetra.space.sync.LanManager;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.AlarmScheduler;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;

/**
 * The app's background service. LAUNCH (the main screen opened) schedules BritetraSpaceJobService
 * and, like JOB (that job), renews the token of the box in use once it is about to expire. TOKEN
 * creates or refreshes the token of the box named by box_uuid and box_bind (without them, of the
 * box in use) through its gateway, stores it and tells the observers of the box table. STORAGE
 * keeps the service started while the storage screen is open and reports whether the box in use
 * answers on the local network. A JOB with foreground set runs in
 * the foreground until its work is done. Screens bind it and register through ServiceBinder.
 */
public class BritetraSpaceService extends Service {
    private static final String TAG = BritetraSpaceService.class.getSimpleName();
    public static final String ACTION_LAUNCH = "xyz.britetra.space.action.LAUNCH";
    public static final String ACTION_TOKEN = "xyz.britetra.space.action.TOKEN";
    public static final String ACTION_JOB = "xyz.britetra.space.action.JOB";
    private static final int JOB_ID = 1;
    private static final long JOB_PERIOD = 15 * 60 * 1000L;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "space_service";
    /**
     * A token closer to its expiry than this is renewed, as the space list treats it as expired.
     */
    private static final long EXPIRE_MARGIN = 10 * 1000L;

    private final ServiceBinder binder = new ServiceBinder();
    private SpaceCallback callback;

    /**
     * The binder screens get from bindService.
     */
    public class ServiceBinder extends Binder {
        public void registerCallback(SpaceCallback spaceCallback) {
            callback = spaceCallback;
        }

        public void unregisterCallback() {
            callback = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        LogUtil.debug(TAG, "start command: " + action);
        if (ACTION_LAUNCH.equals(action)) {
            scheduleJob();
            renewActiveToken(false);
        } else if (ACTION_TOKEN.equals(action)) {
            requestToken(findBox(intent.getStringExtra("box_uuid"), intent.getStringExtra("box_bind")), false);
        } else if (ACTION_JOB.equals(action)) {
            boolean foreground = intent.getBooleanExtra("foreground", false);
            if (foreground) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            renewActiveToken(foreground);
        } else if ("xyz.britetra.space.action.STORAGE".equals(action)) {
            reportLan();
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks whether the box in use answers on the local network and tells the open screens, whose
     * LAN banner shows it.
     */
    private void reportLan() {
        String boxUuid = BoxDatabase.getActiveBoxUuid(this);
        if (boxUuid != null) {
            LanManager.getInstance().queryStatus((success, msg) -> sendBroadcast(new Intent("xyz.britetra.space.action.LAN")
                    .putExtra("box_uuid", boxUuid).putExtra("lan_enable", success)));
        }
    }

    private void scheduleJob() {
        JobScheduler jobScheduler = getSystemService(JobScheduler.class);
        if (jobScheduler != null && jobScheduler.getPendingJob(JOB_ID) == null) {
            jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(this, BritetraSpaceJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(JOB_PERIOD)
                    .build());
        }
    }

    private Notification buildNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.space_service_channel), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.space_service_channel))
                .build();
    }

    /**
     * Requests a token for the box in use when its token is missing or about to expire.
     */
    private void renewActiveToken(boolean foreground) {
        Map<String, String> box = findBox(null, null);
        BritetraBoxToken token = box == null ? null : parseToken(box.get("token"));
        if (box != null && (token == null || token.getTokenExpire() < System.currentTimeMillis() + EXPIRE_MARGIN)) {
            requestToken(box, foreground);
        } else if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * The row of uuid and bind; without a bind the row of uuid in use, else its first; without a
     * uuid the box in use. Null when there is none.
     */
    private Map<String, String> findBox(String uuid, String bind) {
        List<Map<String, String>> boxes;
        if (uuid == null) {
            boxes = BoxDatabase.queryBoxesByField(this, "status", "3");
        } else {
            Map<String, String> match = new HashMap<>();
            match.put("uuid", uuid);
            if (bind != null) {
                match.put("bind", bind);
            }
            boxes = BoxDatabase.queryBox(this, match);
        }
        if (boxes == null || boxes.isEmpty()) {
            return null;
        }
        for (Map<String, String> box : boxes) {
            if ("3".equals(box.get("status"))) {
                return box;
            }
        }
        return boxes.get(0);
    }

    private static BritetraBoxToken parseToken(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new Gson().fromJson(value, BritetraBoxToken.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refreshes the box's token with its refresh token, or creates one with the box's auth key
     * when there is none or the gateway refuses the refresh. Runs on the thread pool.
     */
    private void requestToken(Map<String, String> box, boolean foreground) {
        if (box == null) {
            LogUtil.warn(TAG, "no box to get a token for");
            if (foreground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            return;
        }
        BritetraBoxToken token = parseToken(box.get("token"));
        if (token != null && token.getRefreshToken() != null) {
            ThreadPoolManager.getInstance().execute(new RefreshTokenTask(Build.MODEL, AlarmDbUtil.getClientUuid(this),
                    AlarmDbUtil.createSecretKey(UUID.randomUUID()), new RefreshTokenInfo(token.getRefreshToken()), false,
                    getApplicationContext(), box.get("domain"), token.getSecretKey(), box.get("uuid"),
                    UUID.randomUUID().toString(), new TokenRequest(box, true, foreground)));
        } else {
            createToken(box, foreground);
        }
    }

    private void createToken(Map<String, String> box, boolean foreground) {
        String clientUuid = AlarmDbUtil.getClientUuid(this);
        ThreadPoolManager.getInstance().execute(new CreateTokenTask(Build.MODEL, clientUuid,
                new CreateTokenInfo(clientUuid, box.get("authorization")), false, getApplicationContext(),
                box.get("domain"), box.get("uuid"), box.get("authorization"), AlarmDbUtil.createSecretKey(UUID.randomUUID()),
                UUID.randomUUID().toString(), new TokenRequest(box, false, foreground)));
    }

    /**
     * Stores the token a request brings; a refused refresh falls back to creating a token.
     */
    private class TokenRequest implements TokenCallback {
        private final Map<String, String> box;
        private final boolean refresh;
        private final boolean foreground;
        private boolean retried;

        TokenRequest(Map<String, String> box, boolean refresh, boolean foreground) {
            this.box = box;
            this.refresh = refresh;
            this.foreground = foreground;
        }

        @Override
        public void onSuccess(String boxUuid, String deviceId, String boxDomain, String accessToken, String refreshToken,
                              String secretKey, String tmpSecret, Long expiresTime, String algorithmConfigJson, String statusCode) {
            BritetraBoxToken boxToken = new BritetraBoxToken();
            boxToken.setAccessToken(accessToken);
            boxToken.setSecretKey(secretKey);
            boxToken.setRefreshToken(refreshToken);
            boxToken.setTokenExpire(expiresTime == null ? 0L : expiresTime);
            AlgorithmConfig algorithmConfig = null;
            try {
                algorithmConfig = new Gson().fromJson(algorithmConfigJson, AlgorithmConfig.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            TransportationConfig transportation = algorithmConfig == null ? null : algorithmConfig.getTransportation();
            if (transportation != null) {
                boxToken.setTransformation(transportation.getTransformation());
                boxToken.setInitializationVector(transportation.getInitializationVector());
            }
            saveToken(box, boxToken);
        }

        @Override
        public void onError(String message) {
            LogUtil.warn(TAG, "token of " + box.get("uuid") + " refused: " + message);
            if (refresh) {
                retried = true;
                createToken(box, foreground);
            }
        }

        @Override
        public void onComplete() {
            if (foreground && !retried) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
        }
    }

    /**
     * Stores the token in the box's row and, for the box in use, arms its refresh alarm a tenth of
     * the remaining lifetime (at most a minute) before expiry; then tells the observers.
     */
    private void saveToken(Map<String, String> box, BritetraBoxToken token) {
        String uuid = box.get("uuid");
        String bind = box.get("bind");
        long now = System.currentTimeMillis();
        Map<String, String> values = new HashMap<>();
        values.put("uuid", uuid);
        values.put("bind", bind);
        values.put("token", new Gson().toJson(token, BritetraBoxToken.class));
        values.put("updatetime", String.valueOf(now));
        BoxDatabase.updateBox(this, values);
        if ("3".equals(box.get("status"))) {
            Integer alarmId = AlarmDbUtil.getAlarmId(uuid, bind);
            if (alarmId != null) {
                AlarmScheduler.cancelAlarm(this, alarmId);
            }
            int newAlarmId = AlarmScheduler.nextRequestCode();
            AlarmDbUtil.saveAlarmId(uuid, bind, newAlarmId);
            long expire = token.getTokenExpire();
            long advance = expire > now ? Math.min((expire - now) / 10, 60 * 1000L) : 60 * 1000L;
            AlarmScheduler.scheduleAlarm(this, expire > now ? expire - advance : now + advance, newAlarmId, uuid, advance / 2);
        }
        BoxDatabase.notifyBoxChanged(this);
    }
}
