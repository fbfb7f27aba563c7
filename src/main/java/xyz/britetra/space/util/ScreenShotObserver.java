/*
 * Reacts to new pictures in shared storage and offers the newest one as a screenshot. start
 * registers an observer on the external images collection, including descendant addresses, with
 * callbacks on the main thread. Each change reads the most recently added picture and opens
 * ScreenShotActivity with its path. It does so only while an app screen is showing, the path
 * passes ScreenUtil's screenshot test, it differs from the last path stored through AlarmDbUtil,
 * and the picture was added within ten seconds.
 */
package xyz.britetra.space.util;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.ui.ScreenShotActivity;

/**
 * Watches the phone's pictures. When a screenshot is added while one of the app's screens is
 * showing, it opens ScreenShotActivity with the picture.
 */
public class ScreenShotObserver extends ContentObserver {
    private static final String TAG = ScreenShotObserver.class.getSimpleName();
    /**
     * A picture added longer ago than this is not the screenshot just taken.
     */
    private static final long MAX_AGE_SECONDS = 10;
    private final Context context;

    private ScreenShotObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        // The application context keeps the registered observer from holding on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static void start(Context context) {
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, new ScreenShotObserver(context));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (BritetraSpaceApplication.getActivityCount() <= 0) {
            return;
        }
        String path = null;
        long addedAt = 0;
        // Sorting by DATE_ADDED descending puts the newest picture in the first row, and only that
        // row is read.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                addedAt = cursor.getLong(1);
            }
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "media query error: " + e);
            return;
        }
        // DATE_ADDED is in seconds, hence the division: a picture added at 1000 s and seen at 1012
        // s is 12 s old and is ignored.
        if (!ScreenUtil.isScreenshotPath(path) || path.equals(AlarmDbUtil.getScreenShotPath())
                || System.currentTimeMillis() / 1000 - addedAt > MAX_AGE_SECONDS) {
            return;
        }
        // Stored before launching, so further change calls for the same picture are dropped.
        AlarmDbUtil.setScreenShotPath(path);
        Intent intent = new Intent(context, ScreenShotActivity.class);
        intent.putExtra("screen_shot_path", path);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
