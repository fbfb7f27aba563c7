package xyz.britetra.space.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;

/**
 * State the app keeps between screens: the token alarm of each box (in the database, so a later
 * start can still cancel it), this phone's client uuid and the file sort order (in the settings),
 * the folder listings last read (in memory and in the database), and, for the running process,
 * folder titles and the chosen folder path; and the rules the questionnaire views share.
 */
public class AlarmDbUtil {
    private static final Map<String, String> uuidTitleMap = new HashMap<>();
    private static final Map<String, List<FileListItem>> fileLists = new HashMap<>();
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

    /**
     * The listing of the folder last read for the box, or null.
     */
    public static List<FileListItem> getFileList(String uuid, String bind, String folderId) {
        synchronized (fileLists) {
            return fileLists.get(uuid + "/" + bind + "/" + folderId);
        }
    }

    /**
     * Keeps a folder listing read from the box, for this run and (by folder) in the database.
     */
    public static void putFileList(Context context, String uuid, String bind, String folderId, List<FileListItem> items) {
        synchronized (fileLists) {
            fileLists.put(uuid + "/" + bind + "/" + folderId, items);
        }
        ContentValues values = new ContentValues();
        values.put("folder", folderId);
        values.put("items", new Gson().toJson(items));
        values.put("updatetime", System.currentTimeMillis());
        BoxDatabase.Helper.getInstance(context).getWritableDatabase()
                .insertWithOnConflict("filelist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Questionnaires sort by this rank, highest first: in process, not started, completed, ended.
     */
    public static int getStateRank(String state) {
        if ("in_process".equals(state)) {
            return 3;
        } else if ("not_start".equals(state)) {
            return 2;
        } else if ("completed".equals(state)) {
            return 1;
        } else if ("has_end".equals(state)) {
            return 0;
        }
        return -1;
    }

    /**
     * The questionnaires still to be filled: those in process.
     */
    public static int countQuestionnaires(List<QuestionnaireListResponseBody.Questionnaire> questionnaires) {
        int count = 0;
        if (questionnaires != null) {
            for (QuestionnaireListResponseBody.Questionnaire questionnaire : questionnaires) {
                if (questionnaire != null && "in_process".equals(questionnaire.getState())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Feedback is forced while a questionnaire is still to be filled.
     */
    public static boolean checkForceFeedback(Context context, List<QuestionnaireListResponseBody.Questionnaire> questionnaires) {
        return countQuestionnaires(questionnaires) > 0;
    }

    /**
     * A list of its own without null entries, or null for null.
     */
    public static List<QuestionnaireListResponseBody.Questionnaire> parseQuestionnaires(List<QuestionnaireListResponseBody.Questionnaire> data) {
        if (data == null) {
            return null;
        }
        List<QuestionnaireListResponseBody.Questionnaire> list = new ArrayList<>();
        for (QuestionnaireListResponseBody.Questionnaire questionnaire : data) {
            if (questionnaire != null) {
                list.add(questionnaire);
            }
        }
        return list;
    }

    public static int toInt(Integer value) {
        return value == null ? 0 : value;
    }
}
