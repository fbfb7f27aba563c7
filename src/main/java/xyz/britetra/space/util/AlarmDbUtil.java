package xyz.britetra.space.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.PreferenceHelper;

/**
 * State the app keeps between screens: the token alarm of each box (in the database, so a later
 * start can still cancel it), this phone's client uuid and the file sort order (in the settings),
 * and, for the running process, folder titles and the chosen folder path.
 */
public class AlarmDbUtil {
    private static final Map<String, String> uuidTitleMap = new HashMap<>();
    private static ArrayStack<UUID> currentUuidStack;
    private static String screenShotPath;

    private AlarmDbUtil() {
    }

    private static SQLiteDatabase alarmDatabase() {
        return BoxDatabase.Helper.getInstance(BritetraSpaceApplication.getContext()).getWritableDatabase();
    }

    /**
     * Makes sure the box has an alarm record; an id already stored stays.
     */
    public static void setActiveBox(Context context, String uuid, String bind) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("bind", bind);
        BoxDatabase.Helper.getInstance(context).getWritableDatabase()
                .insertWithOnConflict("alarm", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The request code of the box's token alarm, or null.
     */
    public static Integer getAlarmId(String uuid, String bind) {
        if (uuid == null || bind == null) {
            return null;
        }
        try (Cursor cursor = alarmDatabase().query("alarm", new String[]{"alarmid"}, "uuid = ? AND bind = ?",
                new String[]{uuid, bind}, null, null, null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        }
        return null;
    }

    public static void saveAlarmId(String uuid, String bind, int alarmId) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("bind", bind);
        values.put("alarmid", alarmId);
        alarmDatabase().insertWithOnConflict("alarm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * This phone's id towards the boxes, made once and kept.
     */
    public static String getClientUuid(Context context) {
        PreferenceHelper preferences = PreferenceHelper.getInstance(context);
        String clientUuid = preferences.getString("client_uuid");
        if (clientUuid == null) {
            clientUuid = UUID.randomUUID().toString();
            preferences.setString("client_uuid", clientUuid, true);
        }
        return clientUuid;
    }

    /**
     * A 32-digit hex key made from the uuid.
     */
    public static String createSecretKey(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    public static String getFileSortPattern(Context context) {
        return PreferenceHelper.getInstance(context).getString("file_sort_pattern");
    }

    public static void setFileSortPattern(Context context, String sort) {
        PreferenceHelper.getInstance(context).setString("file_sort_pattern", sort, false);
    }

    /**
     * Folder titles by folder id, filled as folders are opened.
     */
    public static Map<String, String> getUuidTitleMap() {
        return uuidTitleMap;
    }

    public static void putUuidTitle(String uuid, String title) {
        uuidTitleMap.put(uuid, title);
    }

    /**
     * The folder path chosen for an upload or a move, or null when none is chosen.
     */
    public static ArrayStack<UUID> getCurrentUuidStack() {
        return currentUuidStack;
    }

    public static void setUploadUuidStack(ArrayStack<UUID> uuidStack) {
        currentUuidStack = uuidStack;
    }

    /**
     * A copy, or null for null.
     */
    public static <E> ArrayStack<E> copyStack(ArrayStack<E> stack) {
        if (stack == null) {
            return null;
        }
        ArrayStack<E> copy = new ArrayStack<>();
        copy.addAll(stack);
        return copy;
    }

    public static String getScreenShotPath() {
        return screenShotPath;
    }

    public static void setScreenShotPath(String path) {
        screenShotPath = path;
    }
}
