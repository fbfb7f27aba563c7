package xyz.britetra.space.util;

import android.os.Environment;
import android.provider.MediaStore;

/**
 * What tells a phone's screenshots and camera pictures apart: the words a screenshot's file name
 * carries with its picture extension, the media columns the album scans read, and the camera
 * folder.
 */
public class ScreenshotPathRules {
    public static final String[] prefixes = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
            "screen-cap", "screen cap", "截屏"};

    public static final String[] suffixes = {".png", ".jpg", ".jpeg", ".webp"};

    public static final String[] IMAGE_PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.MIME_TYPE};

    public static final String[] VIDEO_PROJECTION = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.VideoColumns.MIME_TYPE};

    public static final String ROOT_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    private ScreenshotPathRules() {
    }
}
