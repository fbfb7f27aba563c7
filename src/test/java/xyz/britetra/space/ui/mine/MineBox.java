package xyz.britetra.space.ui.mine;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Makes the stand-in's box the box in use on this phone, signed in as member aoId, with the
 * members the stand-in lists stored as the box's "userinfo" by the app's member sync.
 */
public final class MineBox {
    private MineBox() {
    }

    public static void use(StandIn standIn, String aoId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> session = standIn.server.addClient(AlarmDbUtil.getClientUuid(app), aoId, UUID.randomUUID().toString(), "Pixel 8");
        StandIn.useBox(new GatewayCommunicationBase(standIn.server.getBoxUuid(), "1", "box.example", session.get("accessToken"),
                session.get("secretKey"), session.get("transformation"), session.get("iv")));
        syncMembers(standIn);
    }

    /**
     * The admin's phone (member 1) uses the box, which also has a phone of member 2; returns that
     * phone's client uuid.
     */
    public static String withMember(StandIn standIn) throws Exception {
        use(standIn, "1");
        String phone = UUID.randomUUID().toString();
        standIn.server.addClient(phone, "2", "key", "Pixel 7");
        syncMembers(standIn);
        return phone;
    }

    /**
     * Has the app store the members the stand-in lists now as the box in use's "userinfo".
     */
    public static void syncMembers(StandIn standIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String before = BoxDatabase.queryBoxesByField(app, "status", "3").get(0).get("userinfo");
        UserInfoApi.syncUserInfo(standIn.server.getBoxUuid(), "1", "box.example", true);
        StandIn.await(() -> {
            String now = BoxDatabase.queryBoxesByField(app, "status", "3").get(0).get("userinfo");
            return now != null && !now.equals(before);
        });
    }
}
