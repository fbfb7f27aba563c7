package xyz.britetra.space.database;

import android.net.Uri;

/**
 * The addresses under which BoxProvider serves the box table. Screens observe them to learn that
 * a box or its token changed.
 */
public final class DatabaseContract {
    public static final String AUTHORITY = "xyz.britetra.space.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/box");
    /**
     * The same rows seen as the accounts of the space list.
     */
    public static final Uri ACCOUNTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");

    private DatabaseContract() {
    }
}
