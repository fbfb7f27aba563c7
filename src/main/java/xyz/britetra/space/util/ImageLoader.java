package xyz.britetra.space.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import xyz.britetra.space.R;

/**
 * Shows local image files in ImageViews, decoded at a reduced size. A file that cannot be read
 * leaves the placeholder, when one is given.
 */
public class ImageLoader {

    /**
     * Longest side, in pixels, that a decoded image keeps.
     */
    private static final int MAX_SIDE = 1024;

    public static void loadImage(String path, ImageView imageView) {
        loadImage(path, imageView, 0);
    }

    public static void loadImage(String path, ImageView imageView, @DrawableRes int placeholder) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = decode(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
    }

    public static void loadBitmap(Bitmap bitmap, ImageView imageView) {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * A member's avatar, with the default avatar while the file is missing.
     */
    public static void loadHeaderImage(String path, ImageView imageView) {
        loadImage(path, imageView, R.drawable.ic_avatar);
    }

    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
