/*
 * Backs the user management screen. It reads and edits the user map and the box row whose status
 * column equals 3 in the local box database, and sends invite and delete requests through
 * UserInfoApi. The remote calls take box uuid, domain, token and key material from the stored
 * gateway communication data. Their replies go to the two callback fields, which turn the reply
 * code into a boolean for the view's onInviteLink or onUserRemoved. Local methods such as
 * unbindClient and removeActiveBox rewrite or delete that row directly and return the uuid and
 * bind they acted on, or null.
 */
package xyz.britetra.space.presenter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.bean.DeviceInfo;
import xyz.britetra.space.bean.BritetraBoxBaseInfo;
import xyz.britetra.space.bean.BritetraUser;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.userinfo.UserDeleteCallback;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.network.userinfo.UserInviteCallback;
import xyz.britetra.space.util.GatewayCommunicationStore;

public class UserManagePresenter extends BasePresenter<UserManagePresenter.UserManageView> {

    /**
     * Reports invite results. In both onSuccess and onFailed the view receives true only when the
     * reply code ends with "413"; onError always reports false.
     */
    private UserInviteCallback userInviteCallback = new UserInviteCallback() {

        @Override
        public void onSuccess(String code, String message, String requestId, String results) {
            boolean fail = true;
            if (code != null && code.endsWith("413")) {
                fail = false;
            }
            // keep only the query part of the invite link
            String invitePostfix = results;
            // The text is cut at its first '?' and keeps the '?', so "a/b?c=1" becomes "?c=1".
            // Text without '?' is passed whole, and text ending in '?' becomes null.
            if (invitePostfix != null) {
                int index = invitePostfix.indexOf("?");
                if (index >= 0) {
                    if (index == invitePostfix.length() - 1) {
                        invitePostfix = null;
                    } else {
                        invitePostfix = invitePostfix.substring(index);
                    }
                }
            }
            if (view != null) {
                view.onInviteLink(!fail, invitePostfix);
            }
        }

        @Override
        public void onFailed(String code, String message, String requestId) {
            boolean success = true;
            if (code != null && code.endsWith("413")) {
                success = false;
            }
            if (view != null) {
                view.onInviteLink(!success, null);
            }
        }

        @Override
        public void onError(String msg) {
            if (view != null) {
                view.onInviteLink(false, null);
            }
        }
    };

    /**
     * Reports deletion results; onFailed and onError always report false.
     */
    private UserDeleteCallback userDeleteCallback = new UserDeleteCallback() {
        @Override
        public void onSuccess(String code, String message, String requestId, String results) {
            // The status is the integer after the last '-' in the code, and 200 to 399 means
            // success. "X-200" gives 200 and succeeds. "X-404", "200" (no dash), "X-" (nothing
            // after the dash) and "X-ok" (parse fails, value stays 400) all report false.
            boolean success = false;
            if (code != null) {
                int lastIndex = code.lastIndexOf("-");
                int index = -1;
                if (code.contains("-")) {
                    index = lastIndex;
                }
                if (index >= 0 && index + 1 < code.length()) {
                    int responseCode = 400;
                    try {
                        responseCode = Integer.parseInt(code.substring(index + 1));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 400) {
                        success = true;
                    }
                }
            }
            if (view != null) {
                view.onUserRemoved(success);
            }
        }

        @Override
        public void onFailed(String code, String message, String requestId) {
            if (view != null) {
                view.onUserRemoved(false);
            }
        }

        @Override
        public void onError(String msg) {
            if (view != null) {
                view.onUserRemoved(false);
            }
        }
    };

    public interface UserManageView extends BaseView {
        void onInviteLink(boolean success, String inviteLink);
        void onUserRemoved(boolean success);
    }

    /**
     * Searches the active user map for the key equal to userUuid and copies its details, or
     * returns null if none matches. myself is set when that key also equals clientUuid. A null
     * UserInfo yields a user with only the uuid set, and device info that is not valid JSON leaves
     * the phone model unset.
     */
    public BritetraUser findUser(String userUuid, String clientUuid) {
        BritetraUser britetraUser = null;
        Map<String, UserInfo> userInfoMap = BoxDatabase.getActiveUserInfoMap(context);
        if (userInfoMap != null) {
            Set<Map.Entry<String, UserInfo>> entrySet = userInfoMap.entrySet();
            for (Map.Entry<String, UserInfo> entry : entrySet) {
                if (entry != null) {
                    String uuid = entry.getKey();
                    UserInfo userInfo = entry.getValue();
                    if (uuid != null && uuid.equals(userUuid)) {
                        britetraUser = new BritetraUser();
                        britetraUser.setUuid(uuid);
                        if (userInfo != null) {
                            boolean myself = uuid.equals(clientUuid);
                            britetraUser.setMyself(myself);
                            britetraUser.setAvatarPath(userInfo.getAvatarPath());
                            britetraUser.setNickName(userInfo.getNickName());
                            britetraUser.setUserId(userInfo.getUserId());
                            britetraUser.setUserCreateTimestamp(userInfo.getUserCreateTimestamp());
                            britetraUser.setAdmin(userInfo.isAdmin());
                            britetraUser.setUsedSize(userInfo.getUsedSize());
                            String deviceInfo = userInfo.getDeviceInfo();
                            if (deviceInfo != null) {
                                DeviceInfo deviceInfoObj = null;
                                try {
                                    Gson gson = new Gson();
                                    deviceInfoObj = gson.fromJson(deviceInfo, DeviceInfo.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (deviceInfoObj != null) {
                                    britetraUser.setPhoneModel(deviceInfoObj.getPhoneModel());
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        return britetraUser;
    }

    /**
     * Needs stored gateway communication data and a non-null aoId. Without them the view is told
     * of failure at once and no request is sent; with them the reply goes to userInviteCallback.
     */
    public void generateInviteLink(String aoId) {
        GatewayCommunicationBase gatewayCommunicationBase = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (gatewayCommunicationBase != null && aoId != null) {
            UserInfoApi.createInvite(context, gatewayCommunicationBase.getBoxUuid(), gatewayCommunicationBase.getBoxDomain(),
                    aoId, gatewayCommunicationBase.getAccessToken(), gatewayCommunicationBase.getSecretKey(),
                    gatewayCommunicationBase.getIvParams(), true, userInviteCallback);
        } else {
            if (view != null) {
                view.onInviteLink(false, null);
            }
        }
    }

    /**
     * Only the gateway data is checked here; aoId is passed on as given, and the result reaches
     * the view through userDeleteCallback.
     */
    public void removeUser(String aoId) {
        GatewayCommunicationBase gatewayCommunicationBase = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (gatewayCommunicationBase != null) {
            UserInfoApi.deleteUser(context, gatewayCommunicationBase.getBoxUuid(), gatewayCommunicationBase.getBoxDomain(),
                    aoId, gatewayCommunicationBase.getAccessToken(), gatewayCommunicationBase.getSecretKey(),
                    gatewayCommunicationBase.getIvParams(), true, userDeleteCallback);
        } else {
            if (view != null) {
                view.onUserRemoved(false);
            }
        }
    }

    /**
     * Removes clientUuid from the user map stored as JSON in the first non-null status-3 row, even
     * one lacking uuid, bind or userinfo keys. The row is rewritten only when the map parses,
     * contains clientUuid and the row has uuid and bind. The returned info then holds uuid and
     * bind but no domain. Otherwise, including when context is null, nothing is written and null
     * is returned.
     */
    public BritetraBoxBaseInfo unbindClient(String clientUuid) {
        String activeBoxUuid = null;
        String activeBoxBind = null;
        BritetraBoxBaseInfo britetraBoxBaseInfo = null;
        String userInfo = null;
        Map<String, UserInfo> userInfoMap = null;
        if (context != null) {
            List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context,
                    "status", String.valueOf(3));
            if (boxValues != null) {
                for (Map<String, String> boxValue : boxValues) {
                    if (boxValue != null) {
                        userInfo = boxValue.get("userinfo");
                        activeBoxUuid = boxValue.get("uuid");
                        activeBoxBind = boxValue.get("bind");
                        break;
                    }
                }
            }
            if (userInfo != null) {
                try {
                    Gson gson = new Gson();
                    userInfoMap = gson.fromJson(userInfo, new TypeToken<Map<String, UserInfo>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        if (userInfoMap != null && clientUuid != null && userInfoMap.containsKey(clientUuid)
                && activeBoxUuid != null && activeBoxBind != null) {
            britetraBoxBaseInfo = new BritetraBoxBaseInfo();
            britetraBoxBaseInfo.setBoxUuid(activeBoxUuid);
            britetraBoxBaseInfo.setBoxBind(activeBoxBind);
            try {
                userInfoMap.remove(clientUuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The update map carries only the two keys that locate the row and the new userinfo
            // JSON.
            Map<String, String> boxV = new HashMap<>();
            boxV.put("uuid", activeBoxUuid);
            boxV.put("bind", activeBoxBind);
            Gson gson = new Gson();
            boxV.put("userinfo", gson.toJson(userInfoMap, new TypeToken<Map<String, UserInfo>>(){}.getType()));
            BoxDatabase.updateBox(context, boxV);
        }
        return britetraBoxBaseInfo;
    }

    /**
     * Deletes the first status-3 row that has both uuid and bind, matching it by those two values.
     * It returns that row's uuid, bind and, if present, domain. When no such row exists, nothing
     * is deleted and null is returned.
     */
    public BritetraBoxBaseInfo removeActiveBox() {
        BritetraBoxBaseInfo britetraBoxBaseInfo = null;
        String activeBoxUuid = null;
        String activeBoxBind = null;
        Map<String, String> activeBoxValue = null;
        List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context,
                "status",  String.valueOf(3));
        if (boxValues != null) {
            for (Map<String, String> boxValue : boxValues) {
                if (boxValue != null) {
                    if (boxValue.containsKey("uuid") && boxValue.containsKey("bind")) {
                        activeBoxUuid = boxValue.get("uuid");
                        activeBoxBind = boxValue.get("bind");
                        activeBoxValue = boxValue;
                        break;
                    }
                }
            }
            if (activeBoxUuid != null && activeBoxBind != null) {
                britetraBoxBaseInfo = new BritetraBoxBaseInfo();
                britetraBoxBaseInfo.setBoxUuid(activeBoxUuid);
                britetraBoxBaseInfo.setBoxBind(activeBoxBind);
                if (activeBoxValue.containsKey("domain")) {
                    britetraBoxBaseInfo.setBoxDomain(activeBoxValue.get("domain"));
                }
                Map<String, String> boxParam = new HashMap<>();
                boxParam.put("uuid", activeBoxUuid);
                boxParam.put("bind", activeBoxBind);
                BoxDatabase.deleteBox(context, boxParam);
            }
        }
        return britetraBoxBaseInfo;
    }

    /**
     * True when the database holds user info for this uuid in the active box.
     */
    public boolean isUserExist(String uuid) {
        UserInfo userInfo = BoxDatabase.getActiveUserInfo(context, uuid);
        return userInfo != null;
    }

    /**
     * Looks the box up by both uuid and bind; a null for either returns false without a query.
     */
    public boolean isBoxExist(String uuid, String bind) {
        boolean boxExist = false;
        if (uuid != null && bind != null) {
            Map<String, String> boxParam = new HashMap<>();
            boxParam.put("uuid", uuid);
            boxParam.put("bind", bind);
            List<Map<String, String>> boxValues = BoxDatabase.queryBox(context, boxParam);
            boxExist = boxValues != null && boxValues.size() > 0;
        }
        return boxExist;
    }

}
