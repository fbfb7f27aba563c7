/*
 * Drives joining a box through an invite and keeps that box's local record and token alarm in
 * step. requestInviteInfo and bindByInvite first need invite params and a stored client uuid, then
 * hand network work to the thread pool with callbacks that hold this presenter. loadBox writes the
 * box row under bind "-1". From the stored token's expiry it either activates the box through
 * scheduleTokenExpiry, or stores the box uuid and reports selection. forceExpire reads boxUuid,
 * set only in loadBox's selection branch, and tokenExpireTime, set only by isTokenValid, so both
 * must have run before it.
 */
package xyz.britetra.space.presenter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.InviteParams;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.util.AlarmScheduler;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.VersionUtils;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.database.BoxDatabase;

public class InviteBindPresenter extends BasePresenter<InviteBindPresenter.BoxBindView> {
    /**
     * Null until loadBox takes its selection branch; isTokenValid and forceExpire both query by
     * it.
     */
    private String boxUuid;
    /**
     * Expiry in epoch milliseconds cached by isTokenValid from the last token it parsed; it stays
     * 0 until then, and forceExpire schedules from it.
     */
    private long tokenExpireTime;

    /**
     * Upserts the row keyed by uuid and bind "-1", then branches on the stored token's expiry. For
     * example, a token expiring 5 s from now fails the now + 10000 check, so the box is just
     * selected, while one expiring in an hour is activated and scheduled.
     */
    final void loadBox(String boxUuid, String boxDomain, String boxAuthKey, String boxPublicKey, boolean isForce) {
        Long expire = null;
        long now = System.currentTimeMillis();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("uuid", boxUuid);
        queryMap.put("bind", "-1");
        List<Map<String, String>> boxList = BoxDatabase.queryBox(context.getApplicationContext(), queryMap);
        Map<String, String> boxInfo = new HashMap<>();
        boxInfo.put("uuid", boxUuid);
        boxInfo.put("bind", String.valueOf(-1));
        String pk = StringUtils.formatPublicKey(boxPublicKey);
        boxInfo.put("publickey", pk);
        boxInfo.put("authorization", boxAuthKey);
        boxInfo.put("domain", boxDomain);
        boxInfo.put("updatetime", String.valueOf(now));
        // Only the first entry holding a token key is inspected; with isForce its token is not
        // parsed, so expire stays null.
        if (boxList != null && boxList.size() > 0) {
            for (Map<String, String> box : boxList) {
                if (box == null) {
                    continue;
                }
                if (box.containsKey("token")) {
                    if (isForce) {
                        break;
                    }
                    String tokenValue = box.get("token");
                    if (tokenValue != null) {
                        BritetraBoxToken token = null;
                        try {
                            token = new Gson().fromJson(tokenValue, BritetraBoxToken.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (token != null) {
                            expire = token.getTokenExpire();
                        }
                    }
                    break;
                }
            }
            // Since expire is still null here, a forced load always ends in onBoxSelected.
            if (isForce) {
                boxInfo.put("token", "");
            }
            BoxDatabase.updateBox(context, boxInfo);
        } else {
            boxInfo.put("status", String.valueOf(2));
            BoxDatabase.insertBox(context, boxInfo, -1);
        }

        // The 10000 ms margin treats a token within ten seconds of expiry like a missing one,
        // sending it to selection instead of activation.
        if (expire != null && expire >= now + 10000) {
            scheduleTokenExpiry(boxUuid, now, expire);
            if (null != this.view) {
                this.view.onTokenExpired();
            }
        } else {
            this.boxUuid = boxUuid;
            if (null != this.view) {
                this.view.onBoxSelected(boxUuid);
            }
        }
    }

    /**
     * Makes boxUuid's bind "-1" row the status-3 row. Every row already at status 3 has its alarm
     * cancelled and drops to status 2 (bind "1" or "-1") or 1. This row then gets status 3, a
     * fresh request code and an alarm, and listeners are notified.
     */
    private void scheduleTokenExpiry(String boxUuid, long now, long tokenExpire) {
        List<Map<String, String>> tableList = BoxDatabase.queryBoxesByField(context.getApplicationContext(), "status", String.valueOf(3));
        if (null != tableList) {
            for (Map<String, String> tableInfo : tableList) {
                if (null != tableInfo && tableInfo.containsKey("uuid") && tableInfo.containsKey("bind")) {
                    String tableBoxUuid = tableInfo.get("uuid");
                    String tableBind = tableInfo.get("bind");
                    Integer tableRequestCode = AlarmDbUtil.getAlarmId(tableBoxUuid, tableBind);
                    if (null != tableRequestCode) {
                        AlarmScheduler.cancelAlarm(context, tableRequestCode);
                    }
                    String mode = "";
                    if (tableInfo.containsKey("bind")) {
                        mode = tableInfo.get("bind");
                    }
                    Map<String, String> updateInfo = new HashMap<>();
                    updateInfo.put("uuid", tableBoxUuid);
                    updateInfo.put("bind", tableBind);
                    if ("1".equals(mode) || "-1".equals(mode)) {
                        updateInfo.put("status", String.valueOf(2));
                    } else {
                        updateInfo.put("status", String.valueOf(1));
                    }
                    BoxDatabase.updateBox(context.getApplicationContext(), updateInfo);
                }
            }
        }

        // The old request code is cancelled before saveAlarmId replaces it, since afterwards it
        // could no longer be looked up to cancel.
        Integer requestCode = AlarmDbUtil.getAlarmId(boxUuid, "-1");
        if (null != requestCode) {
            AlarmScheduler.cancelAlarm(context, requestCode);
        }

        Map<String, String> boxInfo = new HashMap<>();
        boxInfo.put("uuid", boxUuid);
        boxInfo.put("bind", "-1");
        boxInfo.put("status", String.valueOf(3));
        boxInfo.put("updatetime", String.valueOf(now));
        BoxDatabase.updateBox(context, boxInfo);
        AlarmDbUtil.setActiveBox(context, boxUuid, "-1");
        int newRequestCode = AlarmScheduler.nextRequestCode();
        AlarmDbUtil.saveAlarmId(boxUuid, "-1", newRequestCode);
        // Lead time is a tenth of the remaining life, capped at 60 s. With 300000 ms left: 300000
        // / 10 = 30000, min(30000, 60000) = 30000, so the alarm fires 30 s before expiry with
        // 15000 passed as the last argument. With an hour left the cap applies: 60 s before
        // expiry, 30000 passed.
        long interval = 60000;
        if (tokenExpire > now) {
            long timeRange = tokenExpire - now;
            interval = Math.min(timeRange / 10, interval);
            AlarmScheduler.scheduleAlarm(context, tokenExpire - interval, newRequestCode, boxUuid, interval / 2);
        } else {
            // Reached only when tokenExpire is not in the future, such as from forceExpire with a
            // past or zero tokenExpireTime; the alarm then fires 60 s from now.
            AlarmScheduler.scheduleAlarm(context, now + interval, newRequestCode, boxUuid, interval / 2);
        }
        // Notifications come last, so observers see the status updates already written.
        BoxDatabase.notifyBoxChanged(context);
        EventBusUtil.post(new BoxBindEvent(true));
    }

    /**
     * Needs both invite params and a stored client uuid, otherwise the view gets
     * onBoxKeyChecked(null).
     */
    public void requestInviteInfo(InviteParams inviteParams) {
        String clientUuid = AlarmDbUtil.getClientUuid(context);
        if (null != inviteParams && clientUuid != null) {
            // The network call runs on the pool; BoxKeyCallback receives this presenter and the
            // params to report back.
            ThreadPoolManager.getInstance().execute(() -> UserInfoApi.getInviteInfo(inviteParams.getInviteCode(), inviteParams.getSubDomain(), new BoxKeyCallback(this, inviteParams)));
        } else {
            if (null != this.view) {
                this.view.onBoxKeyChecked(null);
            }
        }
    }

    public void bindByInvite(InviteParams inviteParams, String boxPublicKey, String nickname) {
        String clientUuid = AlarmDbUtil.getClientUuid(context);
        if (null != inviteParams && clientUuid != null) {
            // A new secret is derived from a random UUID on every bind attempt.
            String clientKey = AlarmDbUtil.createSecretKey(UUID.randomUUID());
            String clientEquipment = VersionUtils.getPhoneModel();
            String subDomain = inviteParams.getSubDomain();
            String aoId = inviteParams.getAoId();
            try {
                ThreadPoolManager.getInstance().execute(new BindRequestTask(this, boxPublicKey, clientUuid, inviteParams, clientKey, nickname, clientEquipment, subDomain, aoId));
            } catch (RejectedExecutionException e) {
                // On rejection only the stack trace is printed; the view gets no onInviteResult.
                e.printStackTrace();
            }
        } else {
            if (null != this.view) {
                this.view.onInviteResult(false, null, null);
            }
        }
    }

    /**
     * boxKey, subDomain and aoId go into BoxLoginCallback with this presenter. inviteParams must
     * be non-null, since its invite code is read here.
     */
    public void sendBindRequest(String boxKey, String clientUuid, InviteParams inviteParams, String clientKey, String clientName, String clientEquipment, String subDomain, String aoId) {
        UserInfoApi.joinByInvite(boxKey, clientUuid, inviteParams.getInviteCode(), clientKey, clientName, clientEquipment, subDomain, aoId, new BoxLoginCallback(this, boxKey, subDomain, aoId));
    }

    /**
     * Returns false when there is no row, no token key, a null value or unparsable JSON. Only the
     * first row carrying a token key counts, and any token that parses also overwrites
     * tokenExpireTime.
     */
    public boolean isTokenValid() {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("uuid", boxUuid);
        queryMap.put("bind", "-1");
        List<Map<String, String>> boxList = BoxDatabase.queryBox(context, queryMap);
        boolean isTokenValid = false;
        if (null != boxList) {
            for (Map<String, String> boxInfo : boxList) {
                if (null == boxInfo) {
                    continue;
                }
                if (boxInfo.containsKey("token")) {
                    String tokenValue = boxInfo.get("token");
                    if (tokenValue != null) {
                        BritetraBoxToken token = null;
                        try {
                            token = new Gson().fromJson(tokenValue, BritetraBoxToken.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (null != token) {
                            tokenExpireTime = token.getTokenExpire();
                            isTokenValid = tokenExpireTime > System.currentTimeMillis();
                        }
                    }
                    break;
                }
            }
        }
        return isTokenValid;
    }

    /**
     * Activates the box using the cached expiry and reports onTokenExpired without re-reading the
     * database.
     */
    public void forceExpire() {
        long now = System.currentTimeMillis();
        scheduleTokenExpiry(boxUuid, now, tokenExpireTime);
        if (null != this.view) {
            this.view.onTokenExpired();
        }
    }

    /**
     * Callbacks this presenter sends to its view; each call is skipped while view is null.
     */
    public interface BoxBindView extends BaseView {
        void onBoxSelected(String boxUuid);

        /**
         * Receives false with null code and message when invite params or the client uuid are
         * missing.
         */
        void onInviteResult(boolean success, String code, String message);

        /**
         * Receives null when the invite info request cannot be made.
         */
        void onBoxKeyChecked(String boxPublicKey);

        void onTokenExpired();
    }
}
