/*
 * Records a newly logged-in box as the current entry in the local box table, and runs a seconds
 * countdown for the view. saveBoxInfo first demotes each status-3 row that has uuid and bind
 * values, cancelling that row's alarm. It then writes the new box at status 3, with its token
 * stored as JSON. Next it marks the box active and schedules a new alarm timed from the token's
 * expiry. Last, it notifies box-table observers and posts a bind event. Countdown callbacks reach
 * the view only while one is attached.
 */
package xyz.britetra.space.presenter;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.LoginInfo;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.gateway.AlgorithmConfig;
import xyz.britetra.space.network.gateway.TransportationConfig;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.AlarmScheduler;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.FormatUtil;

public class BoxBindPresenter extends BasePresenter<BoxBindPresenter.CountdownView> {
    /**
     * Only one timer exists at a time: startCountdown cancels the previous one first, and
     * cancelCountdown nulls the field so a second cancel does nothing.
     */
    private CountDownTimer countDownTimer;

    public void startCountdown(int countdownSeconds) {
        cancelCountdown();
        // Ticks once a second for countdownSeconds seconds.
        countDownTimer = new CountDownTimer(countdownSeconds * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountdownView view = BoxBindPresenter.this.view;
                if (view != null) {
                    // Integer division truncates, so adding 1 rounds any part of a second up:
                    // 2,500 ms left shows 3, 9,990 ms shows 10, and the final 0 is left to
                    // onFinish.
                    view.updateCountdown((int) (millisUntilFinished / 1000) + 1);
                }
            }

            @Override
            public void onFinish() {
                CountdownView view = BoxBindPresenter.this.view;
                if (view != null) {
                    view.updateCountdown(0);
                }
            }
        };
        countDownTimer.start();
    }

    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Does nothing when loginInfo or its box UUID is null. A null or empty aoid is stored as "0",
     * and that value is used as the bind column for both the row and its alarm lookup.
     */
    public void saveBoxInfo(LoginInfo loginInfo, String publicKey) {
        if (loginInfo == null) {
            return;
        }
        String uuid = loginInfo.getBoxUUID();
        String aoid = loginInfo.getAoid();
        String name = loginInfo.getBoxName();
        String domain = loginInfo.getDomain();
        String accessToken = loginInfo.getAccessToken();
        String secretKey = loginInfo.getSecretKey();
        String tokenExpire = loginInfo.getExpiresAt();
        String refreshToken = loginInfo.getRefreshToken();
        AlgorithmConfig algorithmConfig = loginInfo.getAlgorithmConfig();
        if (aoid == null || TextUtils.isEmpty(aoid)) {
            aoid = "0";
        }
        if (uuid == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Parsed once because both the stored token and the alarm timing use it. When tokenExpire
        // is empty the token gets no expiry, but the alarm timing below still uses this value.
        final long tokenExpireTime = FormatUtil.parseTimestamp(tokenExpire, "yyyy-MM-dd", "T");
        // Demotes every status-3 row that has both uuid and bind, including an earlier row for
        // this same box, which the update below sets back to status 3. Each row's alarm is
        // cancelled before its status changes.
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(context.getApplicationContext(), "status", String.valueOf(3));
        if (boxList != null) {
            for (Map<String, String> valueMap : boxList) {
                if (valueMap != null && valueMap.containsKey("uuid") && valueMap.containsKey("bind")) {
                    String oldUuid = valueMap.get("uuid");
                    String oldBind = valueMap.get("bind");
                    Integer alarmId = AlarmDbUtil.getAlarmId(oldUuid, oldBind);
                    if (alarmId != null) {
                        AlarmScheduler.cancelAlarm(context, alarmId);
                    }
                    Map<String, String> oldValueMap = new HashMap<>();
                    oldValueMap.put("uuid", oldUuid);
                    oldValueMap.put("bind", oldBind);
                    // A bind value of "1" or "-1" moves the row to status 2; any other value moves
                    // it to status 1.
                    boolean bound = "1".equals(oldBind) || "-1".equals(oldBind);
                    oldValueMap.put("status", String.valueOf(bound ? 2 : 1));
                    BoxDatabase.updateBox(context.getApplicationContext(), oldValueMap);
                }
            }
        }
        Map<String, String> mapItem = new HashMap<>();
        mapItem.put("uuid", uuid);
        mapItem.put("bind", aoid);
        // A row with the same uuid and bind found here makes the code below update rather than
        // insert.
        List<Map<String, String>> itemList = BoxDatabase.queryBox(context.getApplicationContext(), mapItem);
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        if (name != null) {
            params.put("name", name);
        }
        if (domain != null) {
            params.put("domain", domain);
        }
        // Values missing from loginInfo are left unset on the token. The cipher settings are
        // copied only when both the algorithm config and its transportation config are present.
        BritetraBoxToken token = new BritetraBoxToken();
        if (accessToken != null) {
            token.setAccessToken(accessToken);
        }
        if (secretKey != null) {
            token.setSecretKey(secretKey);
        }
        if (!TextUtils.isEmpty(tokenExpire)) {
            token.setTokenExpire(tokenExpireTime);
        }
        if (refreshToken != null) {
            token.setRefreshToken(refreshToken);
        }
        if (algorithmConfig != null) {
            TransportationConfig transportationConfig = algorithmConfig.getTransportation();
            if (transportationConfig != null) {
                String transformation = transportationConfig.getTransformation();
                String initializationVector = transportationConfig.getInitializationVector();
                token.setTransformation(transformation);
                token.setInitializationVector(initializationVector);
            }
        }
        // The whole token goes into the token column as one JSON string, which
        // BoxStatusPresenter.connectBox parses back.
        String tokenStr = new Gson().toJson(token, BritetraBoxToken.class);
        params.put("token", tokenStr);
        params.put("status", String.valueOf(3));
        long updateTime = System.currentTimeMillis();
        params.put("updatetime", String.valueOf(updateTime));
        params.put("bind", aoid);
        params.put("publickey", publicKey);
        if (itemList != null && itemList.size() > 0) {
            BoxDatabase.updateBox(context.getApplicationContext(), params);
        } else {
            BoxDatabase.insertBox(context.getApplicationContext(), params, 0);
        }
        // Any alarm already registered for this uuid and bind is cancelled before a new request
        // code is saved for the pair.
        AlarmDbUtil.setActiveBox(context, uuid, aoid);
        Integer alarmId = AlarmDbUtil.getAlarmId(uuid, aoid);
        if (alarmId != null) {
            AlarmScheduler.cancelAlarm(context, alarmId);
        }
        int id = AlarmScheduler.nextRequestCode();
        AlarmDbUtil.saveAlarmId(uuid, aoid, id);
        // Schedule the alarm shortly before the token expires, or one minute from now if it already has
        long defaultDelay = 60 * 1000L;
        if (tokenExpireTime > now) {
            // The lead time is a tenth of the remaining lifetime, capped at one minute. With 10
            // minutes left it is 60,000 ms, so the alarm fires one minute before expiry with
            // 30,000 as the last argument. With 100 s left it is 10,000 ms, firing 10 s early with
            // 5,000.
            long realDelay = Math.min((tokenExpireTime - now) / 10, defaultDelay);
            AlarmScheduler.scheduleAlarm(context, tokenExpireTime - realDelay, id, uuid, realDelay / 2);
        } else {
            // Taken when the parsed expiry is not after now.
            AlarmScheduler.scheduleAlarm(context, now + defaultDelay, id, uuid, defaultDelay / 2);
        }
        // Observers and bind-event subscribers are told only after the row, the active box and the
        // alarm have all been updated.
        BoxDatabase.notifyBoxChanged(context);
        EventBusUtil.post(new BoxBindEvent(true));
    }

    public interface CountdownView extends BaseView {
        void updateCountdown(int seconds);
    }
}
