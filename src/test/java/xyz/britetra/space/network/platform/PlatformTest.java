package xyz.britetra.space.network.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.britetra.space.network.StandIn;

/**
 * The platform through PlatformManager and QuestionnaireApi against the stand-in: a picture is
 * uploaded and a proposal citing it kept; an empty proposal is refused; questionnaires come page by
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void uploadedPictureIsCitedByTheProposal() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        String[] url = new String[1];
        PlatformManager.uploadFile(picture.getPath(), (success, msg) -> url[0] = success ? msg : null);
        assertTrue(url[0].startsWith(standIn.server.getUrl()));

        boolean[] sent = new boolean[2];
        PlatformManager.submitProposal("  ", "a@b.c", null, new ArrayList<>(), null, (success, msg) -> sent[0] = success);
        assertFalse(sent[0]);
        PlatformManager.submitProposal("It hangs", "a@b.c", null, new ArrayList<>(Collections.singletonList(url[0])), "box.example",
                (success, msg) -> sent[1] = success);
        assertTrue(sent[1]);
        assertEquals(1, standIn.server.getProposals().size());
        assertEquals(Collections.singletonList(url[0]), standIn.server.getProposals().get(0).get("imageUrls"));
    }

    @Test
    public void questionnairesComeByPage() throws Exception {
        standIn.server.addQuestionnaire("first", "in_process", "2026-01-01T00:00:00Z", "2026-12-31T00:00:00Z");
        standIn.server.addQuestionnaire("second", "completed", "2026-01-01T00:00:00Z", "2026-02-01T00:00:00Z");
        List<Object> got = new ArrayList<>();
        QuestionnaireCallback callback = new QuestionnaireCallback() {
            @Override
            public void onSuccess(List<QuestionnaireListResponseBody.Questionnaire> list, QuestionnaireListResponseBody.QuestionnairePageInfo pageInfo) {
                got.add(list.get(0).getTitle());
                got.add(pageInfo.getTotal());
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onError(String errMsg) {
                got.add("error");
            }
        };
        QuestionnaireApi.getQuestionnaireList(2, 1, "box.example", callback);
        assertEquals("second", got.get(0));
        assertEquals(2L, got.get(1));

        standIn.server.stop();
        QuestionnaireApi.getQuestionnaireList(1, 1, "box.example", callback);
        assertEquals("error", got.get(2));
    }
}
