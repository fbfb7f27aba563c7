package xyz.britetra.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;

/**
 * The storage screen as the settings screen opens it, with its service bound, against the
 * stand-in box in use.
 */
@RunWith(RobolectricTestRunner.class)
public class BritetraSpaceStorageActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GatewayCommunicationBase session = standIn.signIn("1");
        BritetraBoxToken token = new BritetraBoxToken();
        token.setAccessToken(session.getAccessToken());
        token.setSecretKey(session.getSecretKey());
        token.setTransformation(session.getTransformation());
        token.setInitializationVector(session.getIvParams());
        token.setTokenExpire(System.currentTimeMillis() + 3600_000L);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("status", "3");
        box.put("domain", "box.example");
        box.put("token", new Gson().toJson(token));
        BoxDatabase.insertBox(app, box, 1);
        BritetraSpaceStorageService service = Robolectric.buildService(BritetraSpaceStorageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BritetraSpaceStorageService.class), service.onBind(null));
    }

    private static List<String> rows(Fragment fragment, int textId) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(xyz.britetra.space.R.id.britetra_pager_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    @Test
    public void fileTabListsTheBoxFolder() throws Exception {
        standIn.server.putFile("/docs/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        standIn.server.putFile("/b.txt", "b".getBytes(StandardCharsets.UTF_8));
        BritetraSpaceStorageActivity activity = Robolectric.buildActivity(BritetraSpaceStorageActivity.class).setup().get();
        Fragment files = activity.getSupportFragmentManager().getFragments().get(0);
        StandIn.await(() -> rows(files, R.id.file_item_name).size() == 2);
        assertEquals(List.of("b.txt", "docs"), rows(files, R.id.file_item_name));
    }
}
