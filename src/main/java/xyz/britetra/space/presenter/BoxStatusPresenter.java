/*
 * Lets the view act on the stored box row that is at status 3 with a bind value of "1" or "-1".
 * The view can check that state, read the admin nickname, push a platform key, request an
 * authorization code or send a box key. Each action scans the status-3 rows and takes its fields
 * from the first row that qualifies. When the fields are complete, it passes them to a network
 * client together with one of three listener fields. Those listeners turn results into BindView
 * calls, dropping them when no view is attached.
 */
package xyz.britetra.space.presenter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.box.BoxApi;
import xyz.britetra.space.network.box.BoxAuthListener;
import xyz.britetra.space.network.box.BoxRequestListener;
import xyz.britetra.space.network.platform.CountCallback;
import xyz.britetra.space.network.platform.PlatformKeyClient;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.ThreadPoolManager;

public class BoxStatusPresenter extends BasePresenter<BoxStatusPresenter.BindView> {

    /**
     * Failure and success both pass the integer code as a decimal string, so 404 arrives as "404";
     * an error passes its reason text instead.
     */
    private CountCallback platformListener = new CountCallback() {
        @Override
        public void onError(String reason) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onPlatformResult(false, reason);
            }
        }

        @Override
        public void onFailed(int code) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onPlatformResult(false, String.valueOf(code));
            }
        }

        @Override
        public void onSuccess(int code) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onPlatformResult(true, String.valueOf(code));
            }
        }
    };

    /**
     * A null pair signals an error and an empty pair a failed response, so the view tells these
     * apart by null versus empty. Success passes the auth code and box key through.
     */
    private BoxAuthListener boxListener = new BoxAuthListener() {
        @Override
        public void onError(String reason) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onBoxKeys(null, null);
            }
        }

        @Override
        public void onFailed(int code, String message) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onBoxKeys("", "");
            }
        }

        @Override
        public void onSuccess(int code, String message, String authCode, String boxKey) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onBoxKeys(authCode, boxKey);
            }
        }
    };

    /**
     * Error and failure both become false; the request id is not passed on.
     */
    private BoxRequestListener requestListener = new BoxRequestListener() {
        @Override
        public void onError(String reason) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onRequestResult(false);
            }
        }

        @Override
        public void onFailed(String requestId) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onRequestResult(false);
            }
        }

        @Override
        public void onSuccess(String requestId) {
            BindView view = BoxStatusPresenter.this.view;
            if (view != null) {
                view.onRequestResult(true);
            }
        }
    };

    /**
     * Unlike the other scans, this one reads only the first non-null status-3 row and stops there
     * whatever its bind value. No rows, or a missing bind, gives false.
     */
    public boolean isBoxBound() {
        String boxBindValue = null;
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        if (boxList != null) {
            for (Map<String, String> item : boxList) {
                if (item != null) {
                    boxBindValue = item.get("bind");
                    break;
                }
            }
        }
        return "1".equals(boxBindValue) || "-1".equals(boxBindValue);
    }

    /**
     * Returns null unless an active user exists for this client UUID and is an admin.
     */
    public String getAccountName() {
        String accountName = null;
        String clientUUID = AlarmDbUtil.getClientUuid(context);
        UserInfo userInfo = BoxDatabase.getActiveUserInfo(context, clientUUID);
        if (userInfo != null && userInfo.isAdmin()) {
            accountName = userInfo.getNickName();
        }
        return accountName;
    }

    /**
     * Returns true as soon as a qualifying row with domain and publickey is found. The binding
     * result arrives later through platformListener.
     */
    public boolean syncPlatformKey(String boxKey, String platformKey) {
        boolean result = false;
        String domain = null;
        String publicKey = null;
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        if (boxList != null) {
            for (Map<String, String> item : boxList) {
                if (item != null && item.containsKey("bind") && item.containsKey("domain") && item.containsKey("publickey")) {
                    String bindValue = item.get("bind");
                    if ("1".equals(bindValue) || "-1".equals(bindValue)) {
                        domain = item.get("domain");
                        publicKey = item.get("publickey");
                        break;
                    }
                }
            }
        }
        if (domain != null && publicKey != null) {
            result = true;
            // These copies are needed because domain and publicKey are reassigned in the loop, so
            // the lambda cannot capture them directly.
            String secureDomain = domain;
            String secureKey = publicKey;
            try {
                ThreadPoolManager.getInstance().execute(() -> {
                    PlatformKeyClient.bindPlatformKey(boxKey, secureDomain, secureKey, platformKey, platformListener);
                });
            } catch (RejectedExecutionException exception) {
                // A rejected task is only logged.
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false, with no request made, unless the row yields domain, authorization, name, uuid
     * and a token with both access token and secret key, and a client UUID exists. The auth code
     * then arrives through boxListener.
     */
    public boolean connectBox() {
        boolean result = false;
        String domain = null;
        String accessToken = null;
        String authKey = null;
        String boxName = null;
        String boxUUID = null;
        String secretKey = null;
        String transportation = null;
        String initializationVector = null;
        String clientUUID = AlarmDbUtil.getClientUuid(context);
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        if (boxList != null) {
            for (Map<String, String> item : boxList) {
                if (item != null && item.containsKey("bind") && item.containsKey("domain") && item.containsKey("authorization")
                        && item.containsKey("name") && item.containsKey("uuid") && item.containsKey("token")) {
                    String bindValue = item.get("bind");
                    if ("1".equals(bindValue) || "-1".equals(bindValue)) {
                        domain = item.get("domain");
                        authKey = item.get("authorization");
                        boxName = item.get("name");
                        boxUUID = item.get("uuid");
                        String tokenStr = item.get("token");
                        if (tokenStr != null) {
                            // Malformed token JSON is logged and leaves the access token and
                            // secret key null, so the method returns false.
                            BritetraBoxToken token = null;
                            try {
                                token = new Gson().fromJson(tokenStr, BritetraBoxToken.class);
                            } catch (JsonSyntaxException exception) {
                                exception.printStackTrace();
                            }
                            if (token != null) {
                                accessToken = token.getAccessToken();
                                secretKey = token.getSecretKey();
                                transportation = token.getTransformation();
                                initializationVector = token.getInitializationVector();
                            }
                        }
                        // The scan stops at the first row with bind "1" or "-1" even when its
                        // token is missing or unusable, so later rows are never tried.
                        break;
                    }
                }
            }
        }
        if (domain != null && accessToken != null && authKey != null && clientUUID != null
                && boxName != null && boxUUID != null && secretKey != null) {
            result = true;
            // AES/CBC/PKCS5Padding is the fallback when the token has no transformation. The
            // initialization vector is passed as it is, possibly null.
            String secureTransport = transportation != null ? transportation : "AES/CBC/PKCS5Padding";
            BoxApi.requestAuthCode(context, domain, accessToken, authKey, clientUUID, boxName, boxUUID, secretKey, secureTransport, initializationVector, true, boxListener);
        }
        return result;
    }

    /**
     * Does nothing when no qualifying row has both domain and uuid. Otherwise the result reaches
     * the view through requestListener as a plain true or false.
     */
    public void requestBoxKey(String boxKey) {
        String domain = null;
        String boxUUID = null;
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        if (boxList != null) {
            for (Map<String, String> item : boxList) {
                if (item != null && item.containsKey("bind") && item.containsKey("domain") && item.containsKey("uuid")) {
                    String bindValue = item.get("bind");
                    if ("1".equals(bindValue) || "-1".equals(bindValue)) {
                        boxUUID = item.get("uuid");
                        domain = item.get("domain");
                        break;
                    }
                }
            }
        }
        if (domain != null && boxUUID != null) {
            BoxApi.sendBoxKey(context, domain, boxUUID, boxKey, true, requestListener);
        }
    }

    /**
     * Receives the calls made by the three listener fields above; each call is skipped while no
     * view is attached.
     */
    public interface BindView extends BaseView {

        void onPlatformResult(boolean success, String response);

        void onBoxKeys(String authCode, String boxKey);

        void onRequestResult(boolean success);

    }
}
