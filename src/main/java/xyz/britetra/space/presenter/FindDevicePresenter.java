/*
 * Pairs the phone with a box at its local host name on a pool thread, saves the pairing result as
 * a bind "1" box row, and reports to the view in two steps. A successful pair saves the box and
 * calls onBoxReady. isTokenReady then reads the saved row's token, and completeBind repeats the
 * pairing details through onDeviceBound. The fields device and paired carry this state between
 * bindDevice and those later calls, so both return nothing useful until a pair has succeeded.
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
import xyz.britetra.space.bean.BritetraDevice;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.agent.AgentApi;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.VersionUtils;

/**
 * Binds a box found on the local network: pairs this phone with it as the admin's, stores the box
 * (bind "1") with the auth key pairing gave so a token can be had, and reports the box bound once
 * the token is there. A refused pairing (409 when the box is already bound) is reported at once.
 */
public class FindDevicePresenter extends BasePresenter<FindDevicePresenter.View> {
    /**
     * Set by each accepted bindDevice call before pairing runs.
     */
    private BritetraDevice device;
    /**
     * Written on the pool thread when a pair succeeds, and null until then. A later failed pair
     * does not clear it.
     */
    private AgentApi.PairResults paired;

    /**
     * False when no bind can start: no device or address, no client uuid, or a full pool.
     */
    public boolean bindDevice(BritetraDevice device) {
        String clientUuid = AlarmDbUtil.getClientUuid(context);
        if (device == null || device.getHostName() == null || clientUuid == null) {
            return false;
        }
        this.device = device;
        // A fresh random client key is made for each attempt, so each pairing sends a new secret.
        String clientKey = AlarmDbUtil.createSecretKey(UUID.randomUUID());
        try {
            ThreadPoolManager.getInstance().execute(() -> {
                // The box is reached over plain http at the root of its host name.
                AgentApi.PairResult result = AgentApi.pair("http://" + device.getHostName() + "/", clientUuid, clientKey, VersionUtils.getPhoneModel());
                // A null result gives a null code, which is reported as a failure.
                Integer code = result == null ? null : result.codeInt;
                // The view is read once into a local, so a detach between the null check and the
                // call cannot leave it null at the call.
                View view = this.view;
                if (code != null && code == 200 && result.results != null) {
                    paired = result.results;
                    // The row is saved before onBoxReady, so a token check made in response can
                    // already find the box.
                    saveBox(paired);
                    if (view != null) {
                        view.onBoxReady(device, code, paired.boxUuid);
                    }
                } else if (view != null) {
                    // A failure passes only the code, and every box field is null.
                    view.onDeviceBound(device, code, null, null, null, null, null);
                }
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            // When the pool refuses the task, device has still been replaced, but no pairing runs
            // and no callback comes.
            return false;
        }
        return true;
    }

    private void saveBox(AgentApi.PairResults box) {
        Map<String, String> values = new HashMap<>();
        values.put("uuid", box.boxUuid);
        values.put("bind", "1");
        values.put("name", box.boxName);
        values.put("domain", box.domain);
        values.put("publickey", box.publicKey);
        values.put("authorization", box.authKey);
        values.put("status", "2");
        values.put("updatetime", String.valueOf(System.currentTimeMillis()));
        // An existing bind "1" row for this uuid is updated rather than duplicated. Status 2 and a
        // fresh updatetime are written either way.
        List<Map<String, String>> rows = BoxDatabase.queryBox(context, boxKey(box.boxUuid));
        if (rows != null && !rows.isEmpty()) {
            BoxDatabase.updateBox(context, values);
        } else {
            BoxDatabase.insertBox(context, values, 1);
        }
    }

    private static Map<String, String> boxKey(String uuid) {
        Map<String, String> key = new HashMap<>();
        key.put("uuid", uuid);
        key.put("bind", "1");
        return key;
    }

    /**
     * True once the paired box holds a token that has not expired.
     */
    public boolean isTokenReady() {
        if (paired == null) {
            return false;
        }
        List<Map<String, String>> rows = BoxDatabase.queryBox(context, boxKey(paired.boxUuid));
        // Only the first matching row's token is read.
        String tokenValue = rows == null || rows.isEmpty() ? null : rows.get(0).get("token");
        BritetraBoxToken token = null;
        try {
            // A token that fails to parse is logged and counts as not ready.
            token = tokenValue == null ? null : new Gson().fromJson(tokenValue, BritetraBoxToken.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Expiry is compared with the current time in milliseconds, so an expiry even 1 ms in the
        // past gives false.
        return token != null && token.getTokenExpire() > System.currentTimeMillis();
    }

    public void completeBind(Integer code) {
        // Does nothing until a pair has succeeded. code is the caller's value, not the code from
        // the pair reply.
        if (view != null && paired != null) {
            view.onDeviceBound(device, code, paired.boxUuid, paired.publicKey, paired.authKey, paired.regKey, paired.domain);
        }
    }

    public interface View extends BaseView {
        void onDeviceBound(BritetraDevice britetraDevice, Integer code, String boxUuid, String boxPubKey, String authKey, String regKey, String userDomain);

        void onBoxReady(BritetraDevice britetraDevice, Integer code, String uuid);
    }
}
