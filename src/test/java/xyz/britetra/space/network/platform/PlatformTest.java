/*
 * Runs three platform calls against the StandIn rule's server and checks what reaches it. The
 * feedback test records every FeedbackPresenter view callback, in order, in one list: upload,
 * refused blank proposal, then accepted proposal. The download test writes one package into the
 * rule's folder and asks FeedbackHelper for it and for a name never written. The questionnaire
 * test reads a list, then stops the server to reach the error path.
 */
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.presenter.FeedbackPresenter;

/**
 * The platform against the stand-in: FeedbackPresenter uploads a picture and sends a proposal
 * citing it (an empty one is refused); FeedbackHelper downloads an app package; questionnaires
 * come page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void feedbackPictureIsUploadedAndCitedByTheProposal() throws Exception {
        StandIn.useBox(standIn.signIn("1"));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // A copy-on-write list lets callbacks add from any thread while the awaits read it. Its
        // size counts the callbacks received so far, and that count is what each await waits on.
        List<Object> got = new CopyOnWriteArrayList<>();
        FeedbackPresenter presenter = new FeedbackPresenter();
        presenter.attachView(new FeedbackPresenter.FeedbackView() {
            @Override
            public void onUploadResult(boolean success, String rawPath) {
                got.add(success);
            }

            @Override
            public void onSubmitResult(boolean success) {
                got.add(success);
            }
        }, RuntimeEnvironment.getApplication());
        presenter.uploadFeedbackFile(picture.getPath());
        // uploadedUrls is keyed by the local path given to uploadFeedbackFile, so the same path
        // reads the address back.
        StandIn.await(() -> got.size() == 1);
        String url = presenter.uploadedUrls.get(picture.getPath());
        assertTrue(url.startsWith(standIn.server.getUrl()));

        // A blank text is the refused case and must give false as the second entry. The later
        // proposal is the server's get(0), so the blank one is never stored there.
        presenter.submitFeedback(" ", "a@b.c", null, new ArrayList<>());
        StandIn.await(() -> got.size() == 2);
        // Copying values() gives submitFeedback a plain list of every uploaded address, not a view
        // of the presenter's map.
        presenter.submitFeedback("It hangs", "a@b.c", null, new ArrayList<>(presenter.uploadedUrls.values()));
        StandIn.await(() -> got.size() == 3);
        assertEquals(Arrays.asList(true, false, true), got);
        // userDomain is not among the submit arguments, so it must come from state set up before
        // the submit.
        Map<String, Object> proposal = standIn.server.getProposals().get(0);
        assertEquals(Collections.singletonList(url), proposal.get("imageUrls"));
        assertEquals("box.example", proposal.get("userDomain"));
    }

    @Test
    public void appPackageIsDownloadedOnlyWhenTheStandInHasIt() throws Exception {
        Files.createDirectories(new File(standIn.folder.getRoot(), "box/apps").toPath());
        Files.write(new File(standIn.folder.getRoot(), "box/apps/app.apk").toPath(), new byte[]{5});
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // Slot 0 takes the success path and slot 1 the error message. onEmpty sets nothing, so the
        // await only ends if one download succeeds and the other reports an error.
        String[] got = new String[2];
        AppDownloadCallback callback = new AppDownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                got[0] = filePath;
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(String errorMessage) {
                got[1] = errorMessage;
            }
        };
        FeedbackHelper.downloadApp("new.apk", standIn.server.getUrl() + "platform/v1/api/app/download/app.apk", folder.getPath(), callback);
        FeedbackHelper.downloadApp("none.apk", standIn.server.getUrl() + "platform/v1/api/app/download/none.apk", folder.getPath(), callback);
        StandIn.await(() -> got[0] != null && got[1] != null);
        // The one-byte package arrives whole, and the failed download leaves no file under its
        // target name.
        assertEquals(1, new File(got[0]).length());
        assertFalse(new File(folder, "none.apk").exists());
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
        // The assertions follow with no await, so this test needs the callback to have run before
        // getQuestionnaireList returns. With arguments 2 and 1, the first listed title must be
        // "second" and the total must be 2.
        QuestionnaireApi.getQuestionnaireList(2, 1, "box.example", callback);
        assertEquals("second", got.get(0));
        assertEquals(2L, got.get(1));

        // With the server stopped, the same call must end in onError, which appends "error" as the
        // third entry.
        standIn.server.stop();
        QuestionnaireApi.getQuestionnaireList(1, 1, "box.example", callback);
        assertEquals("error", got.get(2));
    }
}
