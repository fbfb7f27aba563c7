/*
 * Signs a user into the StandIn rule's server and stores that session as a BoxDatabase row with
 * status "3". The row's token carries the access token, key, transformation and IV and expires in
 * one hour, so screens that read the box in use find one.
 */
package xyz.britetra.space.ui;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;

/**
 * Makes a phone signed in on the stand-in the box in use, as the app keeps it after binding.
 */
final class BoxInUse {
    private BoxInUse() {
    }

    static void signIn(StandIn standIn) throws Exception {
        GatewayCommunicationBase comm = standIn.signIn("member-1");
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(comm.getAccessToken());
        token.setSecretKey(comm.getSecretKey());
        token.setTransformation(comm.getTransformation());
        token.setInitializationVector(comm.getIvParams());
        token.setTokenExpire(System.currentTimeMillis() + 3600_000L);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", comm.getBoxUuid());
        // Status "3" is the value BoxSwitchTest shows for the box in use. Unlike the rows there,
        // no bind field is set.
        box.put("status", "3");
        box.put("domain", comm.getBoxDomain());
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(RuntimeEnvironment.getApplication(), box, 1);
    }
}
