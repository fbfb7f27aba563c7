package xyz.britetra.space.transfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.transfer.model.TransferItem;

/**
 * The uploads and downloads, one row per keyName and transferType, in the app's database.
 */
public class TransferDatabase {
    private final SQLiteDatabase database;

    private TransferDatabase(Context context) {
        database = BoxDatabase.Helper.getInstance(context).getWritableDatabase();
    }

    /**
     * A view of the transfer table of the application's database.
     */
    public static TransferDatabase getInstance(Context context) {
        return new TransferDatabase(context);
    }

    /**
     * Adds the transfer, or replaces the one with the same keyName and transferType.
     */
    public void saveTransferItem(TransferItem item) {
        ContentValues values = new ContentValues();
        values.put("keyname", item.keyName);
        values.put("type", item.transferType);
        values.put("filename", item.fileName);
        values.put("localpath", item.localPath);
        values.put("state", item.state);
        database.insertWithOnConflict("transfer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null when there is no such transfer.
     */
    public TransferItem queryTransferItem(String keyName, int transferType) {
        if (keyName == null) {
            return null;
        }
        try (Cursor cursor = database.query("transfer", new String[]{"filename", "localpath", "state"},
                "keyname = ? AND type = ?", new String[]{keyName, String.valueOf(transferType)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new TransferItem(keyName, transferType, cursor.getString(0), cursor.getString(1), cursor.getInt(2));
            }
        }
        return null;
    }
}
