/*
 * Drives FeedBackActivity under Robolectric with the StandIn rule, whose server records uploaded
 * pictures and submitted proposals. The first test feeds pictures in through the launch intent,
 * the camera result and two album results. It waits after each one for the photo adapter's path
 * list to grow before adding the next, then submits and checks the recorded proposal and the
 * success dialog. The second test runs a table of invalid inputs through the submit button and
 * reads back each toast, then checks the length cap on the description. The helpers create picture
 * files in the cache directory and open the add-picture chooser.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.adapter.FeedBackPhotoAdapter;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.FileProviderRoots;
import xyz.britetra.space.util.PhotoPickUtil;
import xyz.britetra.space.view.dialog.ImageTitleAlertDialog;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

/**
 * The feedback screen against the platform stand-in: pictures from a screenshot, the camera and
 * the album are uploaded as they are added, up to four; submit sends the proposal citing them;
 * an empty description or a bad contact is refused with its message and nothing is sent, and
 * text past 500 characters is cut.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the file's own name as its bytes into the app cache directory and returns the path,
     * so each picture has distinct, nonempty content without needing a real image.
     */
    private String picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return file.getPath();
    }

    /**
     * Clicks the last item of the picture list, where the add tile sits, then clicks the given
     * button in the dialog that click opened; getLatestDialog relies on that dialog being the
     * newest one shown.
     */
    private void choose(FeedBackActivity activity, int button) {
        RecyclerView list = activity.findViewById(R.id.fb_pic_rv);
        list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void picturesAreUploadedAsAddedAndTheProposalCitesThem() throws Exception {
        // Clears FileProviderRoots state left over from other tests before the activity asks for
        // camera file locations.
        FileProviderRoots.forget();
        StandIn.useBox(standIn.signIn("1"));
        Intent start = new Intent(app, FeedBackActivity.class).putExtra("screen_shot_path", picture("shot.png"));
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, start).setup().get();
        FeedBackPhotoAdapter photos = ((FeedBackPhotoAdapter) ((HeaderFooterWrapper)
                ((RecyclerView) activity.findViewById(R.id.fb_pic_rv)).getAdapter()).innerAdapter);
        // The screenshot passed in the extra counts as the first picture; waiting for it before
        // using the camera keeps the expected counts 1, 2, 3, 4 in step.
        StandIn.await(() -> photos.photoPaths.size() == 1);

        choose(activity, R.id.btn_camera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs, so the test writes two bytes to the path PhotoPickUtil gave the camera,
        // then delivers RESULT_OK with no data intent.
        Files.write(new File(PhotoPickUtil.getCameraImagePath()).toPath(), new byte[]{1, 2});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        StandIn.await(() -> photos.photoPaths.size() == 2);
        for (int i = 3; i <= 4; i++) {
            choose(activity, R.id.btn_album);
            Intent pick = shadowOf(activity).getNextStartedActivity();
            // An album pick goes through PhotoPickUtil.AlbumActivity. The test answers the intent
            // it starts with a file Uri, then hands its result code and intent back to the
            // feedback screen.
            PhotoPickUtil.AlbumActivity album = Robolectric.buildActivity(PhotoPickUtil.AlbumActivity.class, pick).setup().get();
            shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(picture("album" + i + ".jpg")))));
            shadowOf(activity).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
            // Copied into an effectively final local so the lambda can capture it, which the loop
            // variable i cannot be.
            int count = i;
            StandIn.await(() -> photos.photoPaths.size() == count);
        }
        assertEquals("Pictures (4/4)", ((TextView) activity.findViewById(R.id.tv_upload_title)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.fb_pic_rv);
        // Measuring and laying out the list binds position 4, the add tile after four pictures;
        // its zero width shows the tile is hidden once the limit is reached.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        assertEquals(0, list.getLayoutManager().findViewByPosition(4).getLayoutParams().width);

        ((EditText) activity.findViewById(R.id.et_describe)).setText("The list hangs");
        ((EditText) activity.findViewById(R.id.et_phone_number)).setText(" 19912345678 ");
        // The phone number was entered with surrounding spaces, and the proposal is expected to
        // carry it trimmed.
        activity.findViewById(R.id.feedback_commit_btn).performClick();
        StandIn.await(() -> standIn.server.getProposals().size() == 1);
        Map<String, Object> proposal = standIn.server.getProposals().get(0);
        assertEquals("The list hangs", proposal.get("content"));
        assertEquals("19912345678", proposal.get("phoneNumber"));
        // userDomain comes from the box signed in through useBox at the start of the test.
        assertEquals("box.example", proposal.get("userDomain"));
        assertEquals(4, ((List<?>) proposal.get("imageUrls")).size());
        // Four files under box/platform in the rule's folder show that each picture was stored
        // once, when added, and not again at submit.
        assertEquals(4, new File(standIn.folder.getRoot(), "box/platform").list().length);

        // The success dialog appears only after the server answers, so the test waits for it
        // before reading its title.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ImageTitleAlertDialog);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.commit_success), ((TextView) success.findViewById(R.id.alert_title)).getText().toString());
        success.findViewById(R.id.alert_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyDescriptionBadContactsAndOverlongTextAreRefused() throws Exception {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText description = activity.findViewById(R.id.et_describe);
        EditText phone = activity.findViewById(R.id.et_phone_number);
        EditText email = activity.findViewById(R.id.et_email);
        // Each row holds description, phone, email and the expected toast text. In order they hit
        // a blank description, no contact at all, a phone with a stray character and a malformed
        // email.
        String[][] cases = {
                {" ", "13812345678", "", "详细描述不能为空，请描述您的问题"},
                {"It hangs", " ", "", "电话和联系邮箱请至少填写一个"},
                {"It hangs", "1|912345678", "", "请输入正确的联系方式"},
                {"It hangs", "", "me@host", "请输入正确的联系邮箱"},
        };
        for (String[] input : cases) {
            description.setText(input[0]);
            phone.setText(input[1]);
            email.setText(input[2]);
            activity.findViewById(R.id.feedback_commit_btn).performClick();
            Toast toast = ShadowToast.getLatestToast();
            // A toast with a custom view carries its text in toast_text; a plain toast has no
            // view, so the text recorded by the shadow is read instead.
            String shown = toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                    : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
            assertEquals(input[3], shown);
        }
        // Awaiting a condition that is already true lets queued background work run before the
        // server is checked for proposals.
        StandIn.await(() -> true);
        assertTrue(standIn.server.getProposals().isEmpty());

        // Builds 501 'x' characters by replacing the NUL chars of a fresh char array. The field
        // keeps 500, and the counter and the over-limit toast reflect the cut.
        description.setText(new String(new char[501]).replace('\0', 'x'));
        assertEquals(500, description.getText().length());
        assertEquals("500/500", ((TextView) activity.findViewById(R.id.tv_numbers)).getText().toString());
        assertEquals(app.getString(R.string.over_maxcount),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
