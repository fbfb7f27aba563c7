package xyz.britetra.space.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int backClicks;

    @Test
    public void playsPausesAndResumesTheVideoUnderItsCover() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SampleCoverVideo player = new SampleCoverVideo(activity);
        activity.setContentView(player);
        String videoPath = folder.newFile("clip.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(60000, 0));
        File cover = folder.newFile("cover.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", cover);

        VideoPlayerManager.play(activity, player, videoPath, "clip.mp4", cover.getPath(), 0, true,
                () -> backClicks++);
        assertEquals(7, findCover(player).getBitmap().getWidth());
        assertEquals(View.GONE, player.getFullscreenButton().getVisibility());

        VideoPlayerManager.startPlayer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getCurrentState());

        VideoPlayerManager.pause();
        assertEquals(5, player.getCurrentState());
        VideoPlayerManager.resume(activity);
        assertEquals(2, player.getCurrentState());

        player.getBackButton().performClick();
        assertEquals(1, backClicks);
    }

    private static BitmapDrawable findCover(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable) {
                return (BitmapDrawable) ((ImageView) child).getDrawable();
            }
            if (child instanceof ViewGroup) {
                BitmapDrawable found = findCover((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
