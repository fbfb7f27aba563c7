/*
 * Connects to a box through the agent API on the shared thread pool and, once a stored token is
 * found valid, makes that box the active one and schedules an alarm ahead of the token's expiry.
 * Every connection attempt reports through one callback field, which keeps the last code in
 * resultCode and passes it to the view. The BLE and password retry notices go back into
 * connectBoxByBle or connectBoxWithPassword. isBoxTokenValid reads the bound record and parses its
 * token with Gson. Only when the expiry is in the future does it call scheduleBoxActivation, which
 * demotes every box with status 3, cancels their alarms, marks this box active, stores a new alarm
 * request code, schedules the alarm and announces the change.
 */
package xyz.britetra.space.presenter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.network.agent.AgentApi;
import xyz.britetra.space.network.agent.AgentConnectCallback;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.AlarmScheduler;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.database.BoxDatabase;

public class BoxConnectPresenter extends BasePresenter<BoxConnectPresenter.BoxBindView> {
    private Integer resultCode;
    /**
     * One callback is shared by both connect methods. The view can be null, so each path checks it
     * before calling.
     */
    private AgentConnectCallback callback = new AgentConnectCallback() {
        @Override
        public void onResult(String result, Integer code, Integer status) {
            resultCode = code;
            if (view != null) {
                view.onCodeReceived(code);
            }
        }

        @Override
        public void onError(String msg, Integer code) {
            if (view != null) {
                // An error reaches the view as a null code, so the view can tell a failure from
                // any numeric result.
                view.onCodeReceived(null);
            }
        }

        @Override
        public void onConnectByBle(String msg, String baseUrl, String bleKey, String bleIv) {
            // The retry is queued on the thread pool again through the same callback, so its
            // outcome arrives through these same methods.
            connectBoxByBle(baseUrl, bleKey, bleIv);
        }

        @Override
        public void onConnectWithPassword(String msg, String baseUrl, String password, String bleKey, String bleIv) {
            // The message is not passed on; only the address, password, key and vector go into
            // the retry.
            connectBoxWithPassword(baseUrl, password, bleKey, bleIv);
        }
    };

    /**
     * Writes bind "1", status 2 and the current time for the box. Status 2 is the value that
     * scheduleBoxActivation gives a bound box it demotes, while 3 marks the active box.
     */
    public void markBoxBound(String boxUuid) {
        Map<String, String> boxValue = new HashMap<>();
        boxValue.put("uuid", boxUuid);
        boxValue.put("bind", "1");
        boxValue.put("status", String.valueOf(2));
        boxValue.put("updatetime", String.valueOf(System.currentTimeMillis()));
        BoxDatabase.updateBox(context, boxValue);
    }

    /**
     * Called only from isBoxTokenValid, and only when the token expiry is later than
     * startTimestamp.
     */
    private void scheduleBoxActivation(String boxUuid, long startTimestamp, long endTimestamp) {
        // Every status-3 record counts as the previous active box, including this box itself,
        // which is marked active again at the end.
        List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context.getApplicationContext(), "status", String.valueOf(3));
        String beforeBoxUuid;
        String beforeBoxBind;
        if (boxValues != null) {
            for (Map<String, String> boxValueMap : boxValues) {
                // Records missing uuid or bind are skipped, because both values are needed to look
                // up the alarm and to update the record.
                if (boxValueMap == null || !boxValueMap.containsKey("uuid") || !boxValueMap.containsKey("bind")) {
                    continue;
                }
                beforeBoxUuid = boxValueMap.get("uuid");
                beforeBoxBind = boxValueMap.get("bind");
                Integer requestCodeBefore = AlarmDbUtil.getAlarmId(beforeBoxUuid, beforeBoxBind);
                if (requestCodeBefore != null) {
                    AlarmScheduler.cancelAlarm(context, requestCodeBefore);
                }
                String isBind = "";
                if (boxValueMap.containsKey("bind")) {
                    isBind = boxValueMap.get("bind");
                }
                Map<String, String> updateOldBoxValue = new HashMap<>();
                updateOldBoxValue.put("uuid", beforeBoxUuid);
                updateOldBoxValue.put("bind", beforeBoxBind);
                int status;
                // A bind of "1" or "-1" demotes the record to status 2. Any other value, such as
                // "0", demotes it to status 1.
                if ("1".equals(isBind) || "-1".equals(isBind)) {
                    status = 2;
                } else {
                    status = 1;
                }
                updateOldBoxValue.put("status", String.valueOf(status));
                BoxDatabase.updateBox(context.getApplicationContext(), updateOldBoxValue);
            }
        }
        // This box's own earlier alarm is cancelled so the box never keeps two pending alarms.
        Integer requestCode = AlarmDbUtil.getAlarmId(boxUuid, "1");
        if (requestCode != null) {
            AlarmScheduler.cancelAlarm(context, requestCode);
        }
        Map<String, String> activeBoxValue = new HashMap<>();
        activeBoxValue.put("uuid", boxUuid);
        activeBoxValue.put("bind", "1");
        activeBoxValue.put("status", String.valueOf(3));
        // The stored update time is the time the check started, not the moment of this write.
        activeBoxValue.put("updatetime", String.valueOf(startTimestamp));
        BoxDatabase.updateBox(context, activeBoxValue);
        String alarmBoxUuid = boxUuid;
        String alarmBoxBind = "1";
        AlarmDbUtil.setActiveBox(context, alarmBoxUuid, alarmBoxBind);
        // The request code is drawn after the record exists and is then written into it, so a
        // later getAlarmId can cancel the alarm.
        int newRequestCode = AlarmScheduler.nextRequestCode();
        AlarmDbUtil.saveAlarmId(alarmBoxUuid, alarmBoxBind, newRequestCode);
        // Fire ahead of expiry by a tenth of the remaining lifetime, at most one minute
        long alarmAdvance = 60_000L;
        // Example: with a lifetime of 300000 the tenth is 30000, so the alarm fires at end minus
        // 30000 and the last argument is 15000. With a lifetime of 1000000 the tenth is 100000, so
        // the one-minute cap gives end minus 60000.
        if (endTimestamp > startTimestamp) {
            long tokenExpireAdvance = (endTimestamp - startTimestamp) / 10L;
            alarmAdvance = Math.min(tokenExpireAdvance, alarmAdvance);
            AlarmScheduler.scheduleAlarm(context, endTimestamp - alarmAdvance, newRequestCode, alarmBoxUuid, alarmAdvance / 2L);
        } else {
            // If the end is not after the start, the alarm fires one minute after the start and
            // the last argument is 30000.
            AlarmScheduler.scheduleAlarm(context, startTimestamp + alarmAdvance, newRequestCode, alarmBoxUuid, alarmAdvance / 2L);
        }
        // Listeners are told only after all database and alarm writes are done, so they read the
        // final state.
        BoxDatabase.notifyBoxChanged(context);
        EventBusUtil.post(new BoxBindEvent(true));
    }

    public void connectBoxByBle(String baseUrl, String bleKey, String bleIv) {
        try {
            // If the pool rejects the task, the exception is only printed. The callback then never
            // fires, so the view receives no code.
            ThreadPoolManager.getInstance().execute(() -> AgentApi.connectByBle(baseUrl, bleKey, bleIv, callback));
        } catch (RejectedExecutionException ree) {
            ree.printStackTrace();
        }
    }

    public void connectBoxWithPassword(String baseUrl, String password, String bleKey, String bleIv) {
        try {
            ThreadPoolManager.getInstance().execute(() -> AgentApi.connectWithPassword(baseUrl, password, bleKey, bleIv, callback));
        } catch (RejectedExecutionException ree) {
            ree.printStackTrace();
        }
    }

    /**
     * A null uuid, a missing token, malformed JSON or an expiry at or before now all return false
     * without any side effect.
     */
    public boolean isBoxTokenValid(String boxUUID) {
        boolean tokenValid = false;
        long startTimestamp = System.currentTimeMillis();
        long endTimestamp = 0L;
        if (boxUUID != null) {
            Map<String, String> queryBoxMap = new HashMap<>();
            queryBoxMap.put("uuid", boxUUID);
            queryBoxMap.put("bind", "1");
            List<Map<String, String>> boxValues = BoxDatabase.queryBox(context, queryBoxMap);
            if (boxValues != null) {
                // The loop stops at the first record that has a "token" key, even when its value
                // is null or does not parse, so later records are never tried.
                boxLoop:
                for (Map<String, String> boxValue : boxValues) {
                    // Only the first record carrying a token is checked
                    if (boxValue != null && boxValue.containsKey("token")) {
                        String box_token = boxValue.get("token");
                        if (box_token != null) {
                            BritetraBoxToken token;
                            Gson gson = new Gson();
                            try {
                                token = gson.fromJson(box_token, BritetraBoxToken.class);
                            } catch (JsonSyntaxException jse) {
                                // Malformed JSON leaves the token null, so the result stays false.
                                jse.printStackTrace();
                                token = null;
                            }
                            if (token != null) {
                                endTimestamp = token.getTokenExpire();
                                tokenValid = (endTimestamp > startTimestamp);
                            }
                        }
                        break boxLoop;
                    }
                }
            }
        }
        if (tokenValid) {
            scheduleBoxActivation(boxUUID, startTimestamp, endTimestamp);
        }
        return tokenValid;
    }

    public interface BoxBindView extends BaseView {
        /**
         * Receives the connection code, or null when the connection failed.
         */
        void onCodeReceived(Integer code);
    }
}
