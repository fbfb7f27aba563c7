package xyz.britetra.space.util.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import xyz.britetra.space.R;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ToastUtil;

/**
 * Opens a file on the phone in the app the system picks for its type, handing it over through
 * the app's FileProvider.
 */
public class FileOpener {
    private static final String TAG = FileOpener.class.getSimpleName();

    private FileOpener() {
    }

    /**
     * Tells the user when the file is gone or no app opens it.
     */
    public static void openFile(Context context, String path) {
        if (!CustomizeFileMapper.exists(path)) {
            ToastUtil.showTextToast(context.getString(R.string.file_not_found));
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, CustomizeFileMapper.getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.error(TAG, "no app opens " + path);
            ToastUtil.showTextToast(context.getString(R.string.file_no_app));
        }
    }
}
