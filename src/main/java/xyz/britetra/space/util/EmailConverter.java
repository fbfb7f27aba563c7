package xyz.britetra.space.util;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.bean.Email;
import xyz.britetra.space.network.messages.MessageListItem;

/**
 * Turns mailbox messages into the emails the email tab shows, in the same order; null entries are
 * skipped.
 */
public class EmailConverter {

    private EmailConverter() {
    }

    public static List<Email> toEmails(List<MessageListItem> messageListItems) {
        List<Email> emails = new ArrayList<>();
        for (MessageListItem item : messageListItems) {
            if (item != null) {
                emails.add(new Email(item.getMessageMarker(), item.getApplicationName(), item.getType(), item.getAvatar(),
                        item.getTimestamp(), item.isHasAttachment()));
            }
        }
        return emails;
    }
}
