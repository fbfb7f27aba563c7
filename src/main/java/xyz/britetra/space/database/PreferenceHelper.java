/*
 * One instance per process, built on first use from the application context so no screen is held;
 * reads give null for absent keys, and each write opens its own editor for one value.
 */
package xyz.britetra.space.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings in one SharedPreferences file. Each setter's last argument chooses a
 * synchronous commit (true) or an asynchronous apply (false).
 */
public class PreferenceHelper {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PreferenceHelper instance;
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("britetra_space", Context.MODE_PRIVATE);
    }

    /**
     * Any context passed after the first call is ignored.
     */
    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper(context);
                }
            }
        }
        return instance;
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    /**
     * Null when the key is absent.
     */
    public Integer getInt(String key) {
        // contains is checked first so an absent key gives null, not the 0 default; a stored 0
        // still gives 0.
        return preferences.contains(key) ? preferences.getInt(key, 0) : null;
    }

    public Long getLong(String key) {
        return preferences.contains(key) ? preferences.getLong(key, 0L) : null;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setInt(String key, int value, boolean commit) {
        save(preferences.edit().putInt(key, value), commit);
    }

    public void setLong(String key, long value, boolean commit) {
        save(preferences.edit().putLong(key, value), commit);
    }

    public void setString(String key, String value, boolean commit) {
        save(preferences.edit().putString(key, value), commit);
    }

    /**
     * commit writes to disk before returning, apply writes in the background; neither reports
     * success to the caller.
     */
    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
