package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.BritetraBoxOtherInfo;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.event.FeedbackCountEvent;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.platform.QuestionnaireApi;
import xyz.britetra.space.network.platform.QuestionnaireCallback;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;
import xyz.britetra.space.util.EventBusUtil;

/**
 * The trial questionnaire list with the questionnaires the platform stand-in gives, as the main
 * screen stores and posts them: sorted by state then latest end, back blocked while one is in
 * process, pages opened with the box's domain as openid.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialFeedbackActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the questionnaires from the first page of up to 100 for the given domain. The list
     * is returned right after the call, so it holds items only if onSuccess ran before the call
     * returned; onFailed and onError leave it empty.
     */
    private List<QuestionnaireListResponseBody.Questionnaire> fromPlatform() {
        List<QuestionnaireListResponseBody.Questionnaire> got = new ArrayList<>();
        QuestionnaireApi.getQuestionnaireList(1, 100, "box.example", new QuestionnaireCallback() {
            @Override
            public void onSuccess(List<QuestionnaireListResponseBody.Questionnaire> list, QuestionnaireListResponseBody.QuestionnairePageInfo pageInfo) {
                got.addAll(list);
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onError(String errMsg) {
            }
        });
        return got;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs. Laying out 3000 pixels tall leaves room for all five
     * rows, since findViewByPosition returns only views that are laid out.
     */
    private View row(TrialFeedbackActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.feedback_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void questionnairesAreSortedOpenedAndHoldTheScreenWhileInProcess() throws Exception {
        // The expected order below is late, early, soon, done, ended. The two in_process ones come
        // first, with the one ending in September ahead of the one ending in May, followed by
        // not_start, completed and has_end.
        standIn.server.addQuestionnaire("done", "completed", "2026-01-01T00:00:00Z", "2026-12-01T00:00:00Z");
        standIn.server.addQuestionnaire("early", "in_process", "2026-01-01T00:00:00Z", "2026-05-01T00:00:00Z");
        standIn.server.addQuestionnaire("ended", "has_end", "2025-01-01T00:00:00Z", "2025-06-01T00:00:00Z");
        standIn.server.addQuestionnaire("late", "in_process", "2026-02-01T00:00:00Z", "2026-09-01T00:00:00Z");
        standIn.server.addQuestionnaire("soon", "not_start", "2027-01-01T00:00:00Z", "2027-02-01T00:00:00Z");
        BritetraBoxOtherInfo otherInfo = new BritetraBoxOtherInfo();
        otherInfo.setQuestionnaireList(fromPlatform());
        // Signs into box 1 and makes it current; the box's row is then updated with its uuid, bind
        // and the questionnaires as otherinfo JSON.
        GatewayCommunicationBase comm = standIn.signIn("1");
        StandIn.useBox(comm);
        Map<String, String> box = new HashMap<>();
        box.put("uuid", comm.getBoxUuid());
        box.put("bind", comm.getBoxBind());
        box.put("otherinfo", new Gson().toJson(otherInfo));
        BoxDatabase.updateBox(app, box);

        TrialFeedbackActivity activity = Robolectric.buildActivity(TrialFeedbackActivity.class).setup().get();
        String[] order = {"late", "early", "soon", "done", "ended"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], text(row(activity, i), R.id.name));
        }
        // Only the date part of start and end is shown.
        assertEquals("Open from 2026-02-01 to 2026-09-01", text(row(activity, 0), R.id.date));
        assertEquals(app.getString(R.string.to_be_feedback), text(row(activity, 4), R.id.status));
        assertEquals(View.VISIBLE, row(activity, 4).findViewById(R.id.indicator).getVisibility());

        // Back is refused while a questionnaire is in process, and the back button stays hidden.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());

        row(activity, 0).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BritetraWebViewActivity.class.getName(), page.getComponent().getClassName());
        // late was the fourth questionnaire added, and its page URL carries 4; the openid is the
        // box's domain.
        assertEquals(standIn.server.getUrl() + "platform/questionnaire/4?openid=box.example", page.getStringExtra("url"));
        // Row 3 is done, the completed one; tapping it only shows a toast.
        row(activity, 3).performClick();
        assertEquals(app.getString(R.string.feedback_already_hint), text(ShadowToast.getLatestToast().getView(), R.id.toast_text));

        // Keeps every questionnaire except the two in process, so the posted event leaves soon,
        // the not_start one, at the top.
        List<QuestionnaireListResponseBody.Questionnaire> answered = new ArrayList<>();
        for (QuestionnaireListResponseBody.Questionnaire questionnaire : fromPlatform()) {
            if (!"in_process".equals(questionnaire.getState())) {
                answered.add(questionnaire);
            }
        }
        EventBusUtil.post(new FeedbackCountEvent(answered));
        assertEquals("soon", text(row(activity, 0), R.id.name));
        // With nothing in process, back now closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
