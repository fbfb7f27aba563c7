/*
 * Binds the box through AgentApi, changes its password, and grants a QR login through BoxApi and
 * PlatformKeyClient, all against the server held by the StandIn rule. The first test binds with a
 * password using the server's BLE key and IV. It then checks that a plain BLE connect, a wrong
 * password and a wrong pairing key each fail with their own code, and that changePassword rejects
 * a wrong old password but accepts null. The second test signs a client in and gets an auth code
 * and box key from requestAuthCode. It then shows that binding a platform login request with that
 * box key is refused until BoxApi.sendBoxKey has verified the key.
 */
package xyz.britetra.space.network.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.bean.LoginInfo;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.box.BoxApi;
import xyz.britetra.space.network.box.BoxAuthListener;
import xyz.britetra.space.network.box.BoxRequestListener;
import xyz.britetra.space.network.platform.CountCallback;
import xyz.britetra.space.network.platform.PlatformKeyClient;

/**
 * Binding the box through the agent with the pairing key (password set, then required), changing
 * the password, and granting a QR login through BoxApi and PlatformKeyClient.
 */
@RunWith(RobolectricTestRunner.class)
public class BindAndGrantTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Filled by connectCallback in call order: onResult adds two entries (code, then result) and
     * onError adds one "error". The indexes read in the first test therefore hold only if each
     * call lands in onResult.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * The BLE and password connect hooks record nothing, so only onResult and onError can affect
     * the assertions.
     */
    private final AgentConnectCallback connectCallback = new AgentConnectCallback() {
        @Override
        public void onResult(String result, Integer code, Integer status) {
            results.add(code);
            results.add(result);
        }

        @Override
        public void onError(String msg, Integer code) {
            results.add("error");
        }

        @Override
        public void onConnectByBle(String msg, String baseUrl, String bleKey, String bleIv) {
        }

        @Override
        public void onConnectWithPassword(String msg, String baseUrl, String password, String bleKey, String bleIv) {
        }
    };

    @Test
    public void bindSetsThePasswordWhichIsThenRequiredAndCanBeChanged() {
        String key = standIn.server.getBleKey();
        String iv = standIn.server.getBleIv();
        // results is read straight after this call with no await, so the test relies on the
        // callback having run before connectWithPassword returns.
        AgentApi.connectWithPassword("http://192.168.1.9/", "secret1", key, iv, connectCallback);
        assertEquals(200, results.get(0));
        // The result string is JSON for LoginInfo; the test checks that it names the server's box
        // and an AES/CBC/PKCS5Padding transport.
        LoginInfo login = new Gson().fromJson((String) results.get(1), LoginInfo.class);
        assertEquals(standIn.server.getBoxUuid(), login.getBoxUUID());
        assertEquals("AES/CBC/PKCS5Padding", login.getAlgorithmConfig().getTransportation().getTransformation());
        // The server now holds "secret1", which shows the bind set the password.
        assertEquals("secret1", standIn.server.getPassword());

        // Cleared so the three calls below write entries 0 to 5, two per onResult.
        results.clear();
        AgentApi.connectByBle("http://192.168.1.9/", key, iv, connectCallback);
        AgentApi.connectWithPassword("http://192.168.1.9/", "wrong", key, iv, connectCallback);
        AgentApi.connectWithPassword("http://192.168.1.9/", "secret1", "not-the-pairing-key", iv, connectCallback);
        // With two entries per call, the plain BLE connect's code sits at 0, the wrong password's
        // at 2 and the wrong pairing key's at 4.
        assertEquals(401, results.get(0));
        assertEquals(403, results.get(2));
        assertEquals(400, results.get(4));

        // Slot 0 keeps the last success code and slot 1 the last failure code, so each assertion
        // below reads the slot its case writes.
        Integer[] changed = new Integer[2];
        AgentCallback callback = new AgentCallback() {
            @Override
            public void onSuccess(String requestId, Integer code) {
                changed[0] = code;
            }

            @Override
            public void onFailed(String requestId, Integer code) {
                changed[1] = code;
            }

            @Override
            public void onError(String msg) {
            }
        };
        // Here the IV is passed before the key, the reverse of the connect calls above.
        AgentApi.changePassword(standIn.server.getBoxUuid(), "wrong", "secret2", iv, key, callback);
        assertEquals(Integer.valueOf(403), changed[1]);
        // A null old password is accepted with 200, and the server's stored password becomes
        // "secret2".
        AgentApi.changePassword(standIn.server.getBoxUuid(), null, "secret2", iv, key, callback);
        assertEquals(Integer.valueOf(200), changed[0]);
        assertEquals("secret2", standIn.server.getPassword());
    }

    @Test
    public void qrLoginIsGrantedWithAVerifiedBoxKeyOnly() throws Exception {
        // Registers client-1 with auth key auth-1; the returned map supplies the accessToken,
        // secretKey, transformation and iv that requestAuthCode needs.
        Map<String, String> session = standIn.server.addClient("client-1", "1", "auth-1", "Pixel");
        GatewayCommunicationBase comm = standIn.signIn("1");
        // The returned platform key is what the login grant is later stored under and read back
        // by.
        String platformKey = standIn.server.addLoginRequest();
        String[] keys = new String[2];
        BoxApi.requestAuthCode(null, "box.example", session.get("accessToken"), "auth-1", "client-1", "Box",
                standIn.server.getBoxUuid(), session.get("secretKey"), session.get("transformation"), session.get("iv"), true,
                new BoxAuthListener() {
                    @Override
                    public void onError(String msg) {
                        keys[0] = "error";
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        keys[0] = "failed";
                    }

                    @Override
                    public void onSuccess(int code, String msg, String authCode, String boxKey) {
                        keys[0] = authCode;
                        keys[1] = boxKey;
                    }
                });
        // Polls until some listener branch writes keys[0]; a success stores a six-character auth
        // code there and the box key in keys[1].
        StandIn.await(() -> keys[0] != null);
        assertEquals(6, keys[0].length());

        // Slot 0 takes a failure code and slot 1 a success code; the same callback serves both
        // bindPlatformKey calls.
        int[] codes = new int[2];
        CountCallback countCallback = new CountCallback() {
            @Override
            public void onSuccess(int code) {
                codes[1] = code;
            }

            @Override
            public void onFailed(int code) {
                codes[0] = code;
            }

            @Override
            public void onError(String errorMessage) {
            }
        };
        // Before the box key is verified the bind is refused with 403 and no grant is stored;
        // codes is read with no await, so this callback must run before the call returns.
        PlatformKeyClient.bindPlatformKey(keys[1], "box.example", comm.getBoxUuid(), platformKey, countCallback);
        assertEquals(403, codes[0]);
        assertNull(standIn.server.getLoginGrant(platformKey));

        String[] verified = new String[1];
        // Verifies keys[1] with the box; only after this reports "ok" does the same bind return
        // 200 and store the box key as the grant.
        BoxApi.sendBoxKey(null, "box.example", standIn.server.getBoxUuid(), keys[1], true, new BoxRequestListener() {
            @Override
            public void onError(String msg) {
                verified[0] = "error";
            }

            @Override
            public void onFailed(String requestId) {
                verified[0] = "failed";
            }

            @Override
            public void onSuccess(String requestId) {
                verified[0] = "ok";
            }
        });
        StandIn.await(() -> verified[0] != null);
        assertEquals("ok", verified[0]);
        PlatformKeyClient.bindPlatformKey(keys[1], "box.example", comm.getBoxUuid(), platformKey, countCallback);
        assertEquals(200, codes[1]);
        assertEquals(keys[1], standIn.server.getLoginGrant(platformKey));
    }
}
