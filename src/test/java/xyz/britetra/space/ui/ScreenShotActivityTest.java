/*
 * Drives the screenshot watcher through a fake media-store provider. Each take replaces the
 * provider's rows with one row, signals a change on the external images URI and runs the main
 * looper. It then reads which activity, if any, the application started. The intent for the real
 * screenshot is launched twice, once for each button, since each button finishes the screen.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xyz.britetra.space.R;
import xyz.britetra.space.util.FileProviderRoots;
import xyz.britetra.space.util.MediaStoreRows;

/**
 * A screenshot the phone adds to its pictures while the app shows a screen opens the screenshot
 * screen, which hands the picture to feedback or opens it; a picture that is no screenshot, or
 * the same screenshot again, opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only what this take
     * started; null means nothing opened.
     */
    private Intent take(String path) {
        MediaStoreRows.ROWS.clear();
        // A two-column row holding the file path and the current time in seconds.
        MediaStoreRows.ROWS.add(new Object[]{path, System.currentTimeMillis() / 1000});
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Change notifications reach observers through the main looper, so it is idled before
        // looking for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenshotWhileOpenLeadsToFeedbackOrOpensIt() throws Exception {
        FileProviderRoots.forget();
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        File pictures = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshots");
        pictures.mkdirs();
        File shot = new File(pictures, "Screenshot_20260301.png");
        // A 9 by 16 picture; the preview's intrinsic width of 9 below shows that this file was
        // decoded.
        ImageIO.write(new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB), "png", shot);
        // Brings up NoviceGuideActivity so that a screen of the app is showing when the pictures
        // are added.
        Robolectric.buildActivity(NoviceGuideActivity.class).setup();
        // IMG_1.jpg sits in Pictures itself, outside Screenshots, and is expected to open nothing.
        assertNull(take(new File(pictures.getParentFile(), "IMG_1.jpg").getPath()));
        Intent opened = take(shot.getPath());
        assertEquals(ScreenShotActivity.class.getName(), opened.getComponent().getClassName());
        // The same path a second time opens nothing.
        assertNull(take(shot.getPath()));

        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class, opened).setup().get();
        ImageView preview = activity.findViewById(R.id.screen_shot_preview);
        assertEquals(9, preview.getDrawable().getIntrinsicWidth());
        activity.findViewById(R.id.feedback).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(shot.getPath(), feedback.getStringExtra("screen_shot_path"));
        assertTrue(activity.isFinishing());

        // The first screen finished after feedback, so a new one is built from the same intent to
        // try the other button.
        activity = Robolectric.buildActivity(ScreenShotActivity.class, opened).setup().get();
        activity.findViewById(R.id.share).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue(activity.isFinishing());
    }
}
