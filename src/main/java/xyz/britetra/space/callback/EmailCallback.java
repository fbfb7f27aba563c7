package xyz.britetra.space.callback;

import java.util.List;

import xyz.britetra.space.bean.Email;

/**
 * Receives the mailbox messages loaded for the storage screen; null means the load failed.
 */
public interface EmailCallback {
    void onEmailsLoaded(List<Email> emails);
}
