/*
 * Registers a fake video with Robolectric's media player and writes a 7 by 5 picture where FileApi
 * keeps the thumbnail for uuid-1. It then opens VideoPlayerActivity with the video's name, path
 * and uuid. The cover is found by searching the player's views for a bitmap. The player's state is
 * read after the looper runs, across a pause and resume of the screen, and after its back button
 * is tapped.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xyz.britetra.space.R;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.view.video.SampleCoverVideo;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsTheVideoUnderItsThumbnailAndStopsWithTheScreen() throws Exception {
        String videoPath = folder.newFile("clip.mp4").getPath();
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so the shadow
        // player prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(60000, 0));
        File thumb = new File(FileApi.getThumbImagePath(RuntimeEnvironment.getApplication(), "uuid-1"));
        thumb.getParentFile().mkdirs();
        // Width 7 identifies this file when the cover's bitmap is checked.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", thumb);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("name", "clip.mp4").putExtra("path", videoPath).putExtra("uuid", "uuid-1");

        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        SampleCoverVideo player = activity.findViewById(R.id.video_player);
        assertEquals(7, findCover(player).getBitmap().getWidth());
        // Playback starts from work posted to the main looper, so the state is read after idling
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getCurrentState());

        // Pausing the screen moves the player from state 2 to 5, and resuming brings back 2.
        controller.pause();
        assertEquals(5, player.getCurrentState());
        controller.resume();
        assertEquals(2, player.getCurrentState());

        player.getBackButton().performClick();
        assertTrue(activity.isFinishing());
        assertEquals(5, player.getCurrentState());
    }

    /**
     * Depth-first search that returns the first ImageView holding a BitmapDrawable, or null when
     * no view does.
     */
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
