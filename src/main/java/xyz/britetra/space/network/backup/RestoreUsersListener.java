package xyz.britetra.space.network.backup;

/**
 * Receives the members held in a backup, or the reason they could not be read ("1028" for a wrong
 * password).
 */
public interface RestoreUsersListener {
    void onUsersLoaded(RestoreUsersResponseBody restoreUsersResponseBody);

    void onUsersLoadFailed(String message);
}
