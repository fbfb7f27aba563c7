/*
 * Every call goes straight to the box table through the shared BoxDatabase.Helper, whatever the
 * URI, so both DatabaseContract addresses reach the same rows and the URI's path is never checked.
 * No call here notifies observers itself.
 */
package xyz.britetra.space.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Serves the box table at both DatabaseContract URIs. Writers tell observers through
 * BoxDatabase.notifyBoxChanged once their writes are done.
 */
public class BoxProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the helper and its database are created on the first query or
        // write.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Grouping and having are always null, so a caller can only filter, project and sort.
        return BoxDatabase.Helper.getInstance(getContext()).getReadableDatabase()
                .query(BoxDatabase.TABLE_BOX, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // One MIME type, a directory of rows, for every URI.
        return "vnd.android.cursor.dir/vnd." + DatabaseContract.AUTHORITY + ".box";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        long rowId = BoxDatabase.Helper.getInstance(getContext()).getWritableDatabase()
                .insert(BoxDatabase.TABLE_BOX, null, values);
        // SQLite's insert gives -1 when the row is refused, for example a second row with the same
        // uuid and bind, and null is then returned; otherwise the row id is appended, as in
        // .../box/5.
        return rowId < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return BoxDatabase.Helper.getInstance(getContext()).getWritableDatabase()
                .delete(BoxDatabase.TABLE_BOX, selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // A null selection changes every row, which BoxDatabase.updateDeviceOnline relies on.
        return BoxDatabase.Helper.getInstance(getContext()).getWritableDatabase()
                .update(BoxDatabase.TABLE_BOX, values, selection, selectionArgs);
    }
}
