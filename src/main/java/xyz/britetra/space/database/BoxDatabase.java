package xyz.britetra.space.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxOtherInfo;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.util.ThreadPoolManager;

/**
 * The boxes this phone knows, one row per uuid and bind, read and written through BoxProvider.
 * A row comes back as a map from every column to its value (null included). Status is 0 offline,
 * 1 online and needing login, 2 online and 3 in use; at most one box is in use. Writers call
 * notifyBoxChanged once their writes are done, which tells the screens observing
 * DatabaseContract's URIs.
 */
public class BoxDatabase {
    static final String TABLE_BOX = "box";
    static final String TABLE_ALARM = "alarm";

    private BoxDatabase() {
    }

    /**
     * The app's SQLite file: the box table, the token alarm records and folder listings kept by
     * AlarmDbUtil, and the transfers kept by TransferDatabase.
     */
    public static class Helper extends SQLiteOpenHelper {
        private static Helper instance;
        private final Context context;

        private Helper(Context context) {
            super(context, "britetra_space.db", null, 1);
            this.context = context;
        }

        /**
         * The helper of the application context's database.
         */
        public static synchronized Helper getInstance(Context context) {
            Context appContext = context.getApplicationContext();
            if (instance == null || instance.context != appContext) {
                if (instance != null) {
                    instance.close();
                }
                instance = new Helper(appContext);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_BOX + " (uuid TEXT NOT NULL, bind TEXT NOT NULL, status TEXT,"
                    + " name TEXT, domain TEXT, token TEXT, publickey TEXT, authorization TEXT, userinfo TEXT,"
                    + " otherinfo TEXT, info TEXT, online TEXT, updatetime TEXT, PRIMARY KEY (uuid, bind))");
            db.execSQL("CREATE TABLE " + TABLE_ALARM + " (uuid TEXT NOT NULL, bind TEXT NOT NULL,"
                    + " alarmid INTEGER, PRIMARY KEY (uuid, bind))");
            db.execSQL("CREATE TABLE filelist (folder TEXT PRIMARY KEY, items TEXT, updatetime INTEGER)");
            db.execSQL("CREATE TABLE transfer (keyname TEXT NOT NULL, type INTEGER NOT NULL, filename TEXT,"
                    + " localpath TEXT, state INTEGER, size INTEGER, done INTEGER, PRIMARY KEY (keyname, type))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static List<Map<String, String>> queryAllBoxes(Context context) {
        return query(context, null, null);
    }

    /**
     * Rows whose column equals value, for example ("status", "3") for the box in use.
     */
    public static List<Map<String, String>> queryBoxesByField(Context context, String column, String value) {
        Map<String, String> match = new HashMap<>();
        match.put(column, value);
        return queryBox(context, match);
    }

    /**
     * Rows that hold every value of match in its column; usually match is a uuid and a bind.
     */
    public static List<Map<String, String>> queryBox(Context context, Map<String, String> match) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, String> entry : match.entrySet()) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            if (entry.getValue() == null) {
                selection.append(entry.getKey()).append(" IS NULL");
            } else {
                selection.append(entry.getKey()).append(" = ?");
                args.add(entry.getValue());
            }
        }
        return query(context, selection.length() > 0 ? selection.toString() : null, args.toArray(new String[0]));
    }

    private static List<Map<String, String>> query(Context context, String selection, String[] args) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.CONTENT_URI, null, selection, args, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The uuid of the box in use, or null.
     */
    public static String getActiveBoxUuid(Context context) {
        Map<String, String> box = getActiveBox(context);
        return box == null ? null : box.get("uuid");
    }

    private static Map<String, String> getActiveBox(Context context) {
        List<Map<String, String>> boxes = queryBoxesByField(context, "status", "3");
        return boxes == null || boxes.isEmpty() ? null : boxes.get(0);
    }

    /**
     * Adds a row; bind is used when values hold none.
     */
    public static void insertBox(Context context, Map<String, String> values, int bind) {
        ContentValues contentValues = toContentValues(values);
        if (!contentValues.containsKey("bind")) {
            contentValues.put("bind", String.valueOf(bind));
        }
        context.getContentResolver().insert(DatabaseContract.CONTENT_URI, contentValues);
    }

    /**
     * Writes the other values into the row of values' uuid and bind.
     */
    public static int updateBox(Context context, Map<String, String> values) {
        ContentValues contentValues = toContentValues(values);
        contentValues.remove("uuid");
        contentValues.remove("bind");
        if (contentValues.size() == 0) {
            return 0;
        }
        return context.getContentResolver().update(DatabaseContract.CONTENT_URI, contentValues,
                "uuid = ? AND bind = ?", new String[]{values.get("uuid"), values.get("bind")});
    }

    public static int deleteBox(Context context, Map<String, String> keys) {
        return context.getContentResolver().delete(DatabaseContract.CONTENT_URI,
                "uuid = ? AND bind = ?", new String[]{keys.get("uuid"), keys.get("bind")});
    }

    /**
     * Sets every box's online column ("1" or "0"); status is left alone.
     */
    public static void updateDeviceOnline(Context context, boolean online) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("online", online ? "1" : "0");
        context.getContentResolver().update(DatabaseContract.CONTENT_URI, contentValues, null, null);
    }

    /**
     * Tells the observers of both DatabaseContract URIs that boxes changed.
     */
    public static void notifyBoxChanged(Context context) {
        context.getContentResolver().notifyChange(DatabaseContract.CONTENT_URI, null);
        context.getContentResolver().notifyChange(DatabaseContract.ACCOUNTS_CONTENT_URI, null);
    }

    /**
     * The members of the box in use by client uuid, or null.
     */
    public static Map<String, UserInfo> getActiveUserInfoMap(Context context) {
        Map<String, String> box = getActiveBox(context);
        String userInfo = box == null ? null : box.get("userinfo");
        if (userInfo == null) {
            return null;
        }
        try {
            return new Gson().fromJson(userInfo, new TypeToken<Map<String, UserInfo>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static UserInfo getActiveUserInfo(Context context, String clientUuid) {
        Map<String, UserInfo> userInfoMap = getActiveUserInfoMap(context);
        return userInfoMap == null || clientUuid == null ? null : userInfoMap.get(clientUuid);
    }

    /**
     * The "otherinfo" of the box, or null.
     */
    public static BritetraBoxOtherInfo getBoxOtherInfo(Context context, String uuid, String bind) {
        if (uuid == null || bind == null) {
            return null;
        }
        Map<String, String> match = new HashMap<>();
        match.put("uuid", uuid);
        match.put("bind", bind);
        List<Map<String, String>> boxes = queryBox(context, match);
        return boxes == null || boxes.isEmpty() ? null : parseOtherInfo(boxes.get(0).get("otherinfo"));
    }

    public static BritetraBoxOtherInfo getActiveBoxOtherInfo(Context context) {
        Map<String, String> box = getActiveBox(context);
        return box == null ? null : parseOtherInfo(box.get("otherinfo"));
    }

    private static BritetraBoxOtherInfo parseOtherInfo(String otherInfo) {
        if (otherInfo == null) {
            return null;
        }
        try {
            return new Gson().fromJson(otherInfo, BritetraBoxOtherInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The listing of the folder that AlarmDbUtil.putFileList kept last, or null.
     */
    public static List<FileListItem> queryFileList(Context context, String folderId) {
        if (folderId == null) {
            return null;
        }
        try (Cursor cursor = Helper.getInstance(context).getReadableDatabase().query("filelist", new String[]{"items"},
                "folder = ?", new String[]{folderId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new Gson().fromJson(cursor.getString(0), new TypeToken<List<FileListItem>>() {
                }.getType());
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops, on the thread pool, the folder listings kept longer than maxAge milliseconds.
     */
    public static void scheduleCleanup(Context context, long maxAge) {
        Context appContext = context.getApplicationContext();
        ThreadPoolManager.getInstance().execute(() -> Helper.getInstance(appContext).getWritableDatabase()
                .delete("filelist", "updatetime < ?", new String[]{String.valueOf(System.currentTimeMillis() - maxAge)}));
    }

    private static ContentValues toContentValues(Map<String, String> values) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        return contentValues;
    }
}
