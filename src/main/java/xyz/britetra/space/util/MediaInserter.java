/*
 * Registers a file already on disk with MediaStore so media apps can list it. insertMedia routes
 * the file by MIME type to the image, video, audio or downloads path. Each path builds the shared
 * columns with buildContentValues, adds type-specific ones, then calls insert, which adds the row
 * and, on Android 10 and later, copies the file's bytes into the row's own file. A time of zero or
 * less means the current time.
 */
package xyz.britetra.space.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaInserter {

    public static final String TAG = MediaInserter.class.getSimpleName();

    /**
     * The MIME check uses contains, and the first match wins, so "image/png" goes to images.
     * Anything that is not image, video or audio lands in Downloads. The 0 passed as time resolves
     * to the current time.
     */
    public static void insertMedia(Context context, File file) {
        String path = file.getAbsolutePath();
        String mimeType = CustomizeFileMapper.getMimeType(path);
        if (mimeType.contains("image")) {
            insertImage(context, path, 0);
        } else if (mimeType.contains("video")) {
            insertVideo(context, path, 0);
        } else if (mimeType.contains("audio")) {
            insertAudio(context, path, 0);
        } else {
            insertDownload(context, path, 0);
        }
    }

    /**
     * Columns shared by every table. The Images constants are inherited from
     * MediaStore.MediaColumns, so they name the same columns in the video, audio and downloads
     * tables.
     */
    private static ContentValues buildContentValues(String path, long Time) {
        ContentValues values = new ContentValues();
        File saveFile = new File(path);
        long timeMillis = resolveTime(Time);
        values.put(MediaStore.Images.Media.TITLE, saveFile.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveFile.getName());
        // DATE_MODIFIED and DATE_ADDED are in seconds, hence the division; 5500 ms becomes 5 s.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeMillis / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeMillis / 1000);
        // From Android 10 the path is not stored; insert fills the row's own file instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATA, saveFile.getAbsolutePath());
        }
        // File.length gives 0 for a missing file, so the size falls to 0 when the path does not
        // exist.
        values.put(MediaStore.Images.ImageColumns.SIZE, saveFile.length());
        return values;
    }

    /**
     * 插入图片
     *
     * @param path 路径
     */
    public static void insertImage(Context context, String path, long Time) {
        int imageWidth = 0;
        int imageHeight = 0;

        // inJustDecodeBounds reads only the header dimensions without allocating pixels. On a
        // decode error outWidth and outHeight are -1, which insertImageWithSize drops through its
        // greater-than-zero checks.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, opts);

        imageWidth = opts.outWidth;
        imageHeight = opts.outHeight;

        // The row is dated with the current time.
        insertImageWithSize(context, path, System.currentTimeMillis(), imageWidth, imageHeight);
    }

    public static void insertImageWithSize(Context context, String path, long Time, int imageWidth,
                                           int imageHeight) {
        // Nothing is added when the file is missing; fileExists logs the path.
        if (!fileExists(path)) {
            return;
        }
        long timeMillis = resolveTime(Time);
        ContentValues values = buildContentValues(path, timeMillis);
        // DATE_TAKEN is in milliseconds, unlike the second-based dates set in buildContentValues.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeMillis);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

        // Width and height are written only above API 16 and only when positive, so unknown sizes
        // are left out.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (imageWidth > 0) {
                values.put(MediaStore.Images.ImageColumns.WIDTH, imageWidth);
            }
            if (imageHeight > 0) {
                values.put(MediaStore.Images.ImageColumns.HEIGHT, imageHeight);
            }
        }

        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, CustomizeFileMapper.getMimeType(path));
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, path);
    }

    public static void insertVideo(Context context, String path, long Time) {
        int videoWidth = 0;
        int videoHeight = 0;
        long videoDuration = 0;

        // If a metadata key is missing, extractMetadata gives null and the parse throws. The catch
        // then skips the insert entirely, so such a video gets no row and only a debug log.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            insertVideoWithSize(context, path, Time, videoWidth, videoHeight, videoDuration);
        } catch (Exception e) {
            LogUtil.debug(e.getMessage());
        }
    }

    public static void insertVideoWithSize(Context context, String path, long Time, int videoWidth, int videoHeight,
                                           long videoDuration) {
        if (!fileExists(path)) {
            return;
        }
        long timeMillis = resolveTime(Time);
        ContentValues values = buildContentValues(path, timeMillis);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timeMillis);

        // Duration is in milliseconds and is stored only when positive.
        if (videoDuration > 0) {
            values.put(MediaStore.Video.VideoColumns.DURATION, videoDuration);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (videoWidth > 0) {
                values.put(MediaStore.Video.VideoColumns.WIDTH, videoWidth);
            }
            if (videoHeight > 0) {
                values.put(MediaStore.Video.VideoColumns.HEIGHT, videoHeight);
            }
        }

        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, CustomizeFileMapper.getMimeType(path));
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, path);
    }

    public static void insertAudio(Context context, String path, long Time) {
        long audioDuration = 0;

        // As in insertVideo, an unreadable source or a missing duration throws before insert runs,
        // so no row is added. Exceptions from the insert itself are caught here too.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            audioDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            long timeMillis = resolveTime(Time);
            ContentValues values = buildContentValues(path, timeMillis);
            values.put(MediaStore.Audio.AudioColumns.DATE_TAKEN, timeMillis);

            if (audioDuration > 0) {
                values.put(MediaStore.Audio.AudioColumns.DURATION, audioDuration);
            }

            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, CustomizeFileMapper.getMimeType(path));
            insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, path);
        } catch (Exception e) {
            LogUtil.debug(e.getMessage());
        }
    }

    /**
     * The Downloads row gets only the shared columns and the MIME type.
     */
    public static void insertDownload(Context context, String path, long Time) {
        long timeMillis = resolveTime(Time);
        ContentValues values = buildContentValues(path, timeMillis);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, CustomizeFileMapper.getMimeType(path));
        insert(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, path);
    }

    /**
     * Adds the row. Before Android 10 the row points at the file through DATA; from then on
     * MediaStore keeps a file of its own for the row, and the file's bytes are copied into it.
     */
    private static void insert(Context context, Uri table, ContentValues values, String path) {
        // Uses the application context's resolver, so the caller's context is not kept.
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri uri = resolver.insert(table, values);
        // A null uri means the row was not created. Before Android 10 the row already points at
        // the file through DATA, so there is nothing to copy.
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Copies in 8 KB chunks; try-with-resources closes both streams even when the copy fails.
        try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "cannot copy " + path + ": " + e.getMessage());
            resolver.delete(uri, null, null);
        }
    }

    /**
     * Zero or negative means now: 0 and -1 both give System.currentTimeMillis(), while 5000 stays
     * 5000.
     */
    private static long resolveTime(long time) {
        if (time <= 0) {
            return System.currentTimeMillis();
        } else {
            return time;
        }
    }

    private static boolean fileExists(String path) {
        File mFile = new File(path);
        if (mFile.exists()) {
            return true;
        }
        LogUtil.error(TAG, "文件不存在 path = " + path);
        return false;
    }
}
