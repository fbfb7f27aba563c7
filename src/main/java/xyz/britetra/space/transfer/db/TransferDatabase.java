package xyz.britetra.space.transfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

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
        values.put("size", item.size);
        values.put("done", item.done);
        database.insertWithOnConflict("transfer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null when there is no such transfer.
     */
    public TransferItem queryTransferItem(String keyName, int transferType) {
        if (keyName == null) {
            return null;
        }
        List<TransferItem> items = query("keyname = ? AND type = ?", new String[]{keyName, String.valueOf(transferType)});
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Every transfer, the latest first.
     */
    public List<TransferItem> queryTransferItems() {
        return query(null, null);
    }

    public void deleteTransferItem(String keyName, int transferType) {
        database.delete("transfer", "keyname = ? AND type = ?", new String[]{keyName, String.valueOf(transferType)});
    }

    /**
     * Marks the transfers left unfinished by an earlier run of the app as failed.
     */
    public void failUnfinished() {
        ContentValues values = new ContentValues();
        values.put("state", TransferItem.STATE_FAILED);
        database.update("transfer", values, "state NOT IN (?, ?)",
                new String[]{String.valueOf(TransferItem.STATE_FINISHED), String.valueOf(TransferItem.STATE_FAILED)});
    }

    private List<TransferItem> query(String selection, String[] args) {
        List<TransferItem> items = new ArrayList<>();
        try (Cursor cursor = database.query("transfer", new String[]{"keyname", "type", "filename", "localpath", "state", "size", "done"},
                selection, args, null, null, "rowid DESC")) {
            while (cursor.moveToNext()) {
                items.add(new TransferItem(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getLong(5), cursor.getLong(6)));
            }
        }
        return items;
    }
}
