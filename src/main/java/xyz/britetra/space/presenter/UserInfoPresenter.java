package xyz.britetra.space.presenter;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;

/**
 * Presenter of the nickname and signature editor: reads a member of the box in use from the stored
 * members, sends the new text to the box and, once the box took it, keeps it in the stored members.
 */
public class UserInfoPresenter extends BasePresenter<UserInfoPresenter.UserInfoView> {

    public interface UserInfoView extends BaseView {
        void onEditResult(boolean result, String errorMsg);
    }

    public UserInfo getCurrentUserInfo() {
        return getUserInfo(AlarmDbUtil.getClientUuid(context));
    }

    /**
     * The member signed in with the phone uuid, or null.
     */
    public UserInfo getUserInfo(String uuid) {
        return BoxDatabase.getActiveUserInfo(context, uuid);
    }

    /**
     * Type 1 changes the nickname, any other the signature.
     */
    public void updateCurrentUserInfo(Context context, String text, int type) {
        updateMemberInfo(AlarmDbUtil.getClientUuid(context), text, type);
    }

    public void updateMemberInfo(String uuid, String text, int type) {
        UserInfo userInfo = getUserInfo(uuid);
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (userInfo == null || comm == null) {
            if (view != null) {
                view.onEditResult(false, null);
            }
            return;
        }
        boolean nickName = type == 1;
        UserInfoApi.updateMember(comm, userInfo.getUserId(), nickName ? text : null, nickName ? null : text, true, (success, msg) -> {
            if (success) {
                saveUserField(userInfo.getUserId(), nickName ? "nickName" : "signature", text);
            }
            if (view != null) {
                view.onEditResult(success, success ? null : msg);
            }
        });
    }

    /**
     * Sets field on every stored phone entry of member userId of the box in use.
     */
    private void saveUserField(String userId, String field, String text) {
        List<Map<String, String>> boxes = BoxDatabase.queryBoxesByField(context, "status", "3");
        if (boxes == null || boxes.isEmpty() || boxes.get(0).get("userinfo") == null) {
            return;
        }
        Map<String, String> box = boxes.get(0);
        JsonObject users = JsonParser.parseString(box.get("userinfo")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (user.has("userId") && userId.equals(user.get("userId").getAsString())) {
                user.addProperty(field, text);
            }
        }
        Map<String, String> values = new HashMap<>();
        values.put("uuid", box.get("uuid"));
        values.put("bind", box.get("bind"));
        values.put("userinfo", users.toString());
        BoxDatabase.updateBox(context, values);
    }
}
