/*
 * Starts a camera capture or an album pick for an activity, and returns a file path either way.
 * openCamera creates a timestamped JPEG file, keeps its path in static state and gives the camera
 * a FileProvider address under request 3; the caller reads the path back through
 * getCameraImagePath once the result arrives. openAlbum starts AlbumActivity under request 2,
 * which runs the system picker, copies the chosen image into the cache and returns that copy's
 * path.
 */
package xyz.britetra.space.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Takes a photo with the camera (request 3; the picture lands at getCameraImagePath) or picks one
 * from the album (request 2; the result carries the picture's local copy as the "path" extra).
 */
public class PhotoPickUtil {
    private static final String TAG = PhotoPickUtil.class.getSimpleName();
    private static final String FILE_PROVIDER_AUTHORITY = "xyz.britetra.space.fileprovider";
    /**
     * Set by each openCamera call and read by getCameraImagePath; it is null until the first call,
     * and a later call replaces it, so the path read belongs to the latest capture.
     */
    private static String cameraImagePath;

    private PhotoPickUtil() {
    }

    public static void openCamera(Activity activity) {
        // Falls back to the internal cache when app-specific external storage is unavailable, so
        // the photo always has a folder.
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = activity.getCacheDir();
        }
        folder.mkdirs();
        File photo = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        cameraImagePath = photo.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a content address from FileProvider instead of a raw file path, and the
        // write grant below lets it store the picture there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 3);
    }

    public static void openAlbum(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AlbumActivity.class), 2);
    }

    public static String getCameraImagePath() {
        return cameraImagePath;
    }

    /**
     * Opens the system's image picker and answers with a copy of the chosen picture in the cache,
     * so the caller gets a file path rather than a content address.
     */
    public static class AlbumActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Skipped when the activity is recreated, so the picker that is already showing is not
            // launched a second time.
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Uri uri = data == null ? null : data.getData();
            // On cancel or a failed copy no result is set, so the caller gets the default
            // RESULT_CANCELED; finish runs in every case.
            if (resultCode == RESULT_OK && uri != null) {
                // Copies land in cache/album under the picked name, so picking two images with the
                // same name replaces the earlier copy.
                File copy = new File(new File(getCacheDir(), "album"), displayName(uri));
                copy.getParentFile().mkdirs();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    setResult(RESULT_OK, new Intent().putExtra("path", copy.getPath()));
                } catch (IOException | RuntimeException e) {
                    LogUtil.error(TAG, "album copy error: " + e);
                }
            }
            finish();
        }

        private String displayName(Uri uri) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    // getName keeps only the last segment in case the provider's display name
                    // holds a path.
                    return new File(cursor.getString(0)).getName();
                }
            } catch (RuntimeException e) {
                LogUtil.error(TAG, "album name error: " + e);
            }
            // Used when the provider gives no name or the query fails, so the copy always has a
            // file name.
            return "IMG_" + System.currentTimeMillis() + ".jpg";
        }
    }
}
