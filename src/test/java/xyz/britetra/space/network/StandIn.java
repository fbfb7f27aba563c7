package xyz.britetra.space.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.stub.BoxServer;
import xyz.britetra.space.util.UrlConfig;

/**
 * Starts the box and platform stand-in on loopback in a temporary folder, points the app's
 * "server_url" setting at it, and stops it after the test.
 */
public class StandIn extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public final BoxServer server = new BoxServer();

    @Override
    protected void before() throws Throwable {
        folder.create();
        server.start(folder.newFolder("box"));
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
                .setString(UrlConfig.KEY_SERVER_URL, server.getUrl(), true);
    }

    /**
     * Lets requests still on their way finish on this test's main looper, so no answer of this
     * test lands in the next one.
     */
    @Override
    protected void after() {
        try {
            for (int quiet = 0, waited = 0; quiet < 6 && waited < 60; waited++) {
                Thread.sleep(50);
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    quiet++;
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                    quiet = 0;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        folder.delete();
    }

    /**
     * A phone of member aoId signed in on the stand-in, as the session the app keeps for it.
     */
    public GatewayCommunicationBase signIn(String aoId) throws Exception {
        Map<String, String> session = server.addClient(UUID.randomUUID().toString(), aoId, UUID.randomUUID().toString(), "Pixel");
        return new GatewayCommunicationBase(server.getBoxUuid(), "1", "box.example", session.get("accessToken"),
                session.get("secretKey"), session.get("transformation"), session.get("iv"));
    }

    /**
     * Stores comm's box as the only box (status 3, in use), as binding and the token service leave
     * it. The box table outlives a test under Robolectric, so earlier rows go first.
     */
    public static void useBox(GatewayCommunicationBase comm) {
        for (Map<String, String> old : BoxDatabase.queryAllBoxes(RuntimeEnvironment.getApplication())) {
            BoxDatabase.deleteBox(RuntimeEnvironment.getApplication(), old);
        }
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(comm.getAccessToken());
        token.setSecretKey(comm.getSecretKey());
        token.setTransformation(comm.getTransformation());
        token.setInitializationVector(comm.getIvParams());
        token.setTokenExpire(System.currentTimeMillis() + 3_600_000L);
        Map<String, String> row = new HashMap<>();
        row.put("uuid", comm.getBoxUuid());
        row.put("bind", comm.getBoxBind());
        row.put("status", "3");
        row.put("domain", comm.getBoxDomain());
        row.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(RuntimeEnvironment.getApplication(), row, 1);
    }

    /**
     * Runs the main looper until done holds, for at most thirty seconds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
