package xyz.britetra.space.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;

/**
 * Reads what a request to the box in use needs from its row and token.
 */
public class GatewayCommunicationStore {

    private GatewayCommunicationStore() {
    }

    /**
     * Null when no box is in use or its token is missing or unreadable.
     */
    public static GatewayCommunicationBase getGatewayCommunicationBase(Context context) {
        List<Map<String, String>> boxes = BoxDatabase.queryBoxesByField(context, "status", "3");
        if (boxes == null || boxes.isEmpty()) {
            return null;
        }
        Map<String, String> box = boxes.get(0);
        String tokenValue = box.get("token");
        BritetraBoxToken token = null;
        if (tokenValue != null) {
            try {
                token = new Gson().fromJson(tokenValue, BritetraBoxToken.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        if (token == null) {
            return null;
        }
        return new GatewayCommunicationBase(box.get("uuid"), box.get("bind"), box.get("domain"), token.getAccessToken(),
                token.getSecretKey(), token.getTransformation(), token.getInitializationVector());
    }
}
