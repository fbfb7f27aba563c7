package xyz.britetra.space.ui.mine;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.files.BaseResponseBody;
import xyz.britetra.space.network.gateway.GatewayApi2;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Makes the stand-in's box the box in use on this phone, signed in as member aoId, with the
 * members the stand-in lists stored as the box's "userinfo" (as a member sync leaves them).
 */
public final class MineBox {
    private static class MembersBody extends BaseResponseBody {
        JsonObject results;
    }

    private MineBox() {
    }

    public static void use(StandIn standIn, String aoId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> session = standIn.server.addClient(AlarmDbUtil.getClientUuid(app), aoId, UUID.randomUUID().toString(), "Pixel 8");
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(session.get("accessToken"));
        token.setSecretKey(session.get("secretKey"));
        token.setTransformation(session.get("transformation"));
        token.setInitializationVector(session.get("iv"));
        token.setTokenExpire(System.currentTimeMillis() + 3600_000L);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("status", "3");
        box.put("domain", "box.example");
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(app, box, 1);
        syncMembers(standIn);
    }

    /**
     * Stores the members the stand-in lists now as the box in use's "userinfo".
     */
    public static void syncMembers(StandIn standIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BritetraBoxToken token = new Gson().fromJson(BoxDatabase.queryBoxesByField(app, "status", "3").get(0).get("token"), BritetraBoxToken.class);
        MembersBody members = GatewayApi2.call("box.example", token.getAccessToken(), token.getSecretKey(), token.getTransformation(),
                token.getInitializationVector(), "member", "list", new HashMap<>(), MembersBody.class);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("userinfo", members.results.toString());
        BoxDatabase.updateBox(app, box);
    }
}
