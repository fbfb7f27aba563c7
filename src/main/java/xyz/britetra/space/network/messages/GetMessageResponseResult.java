/*
 * Carries a reply's messages; getMessageList returns the list as stored, possibly null.
 */
package xyz.britetra.space.network.messages;

import java.util.List;

/**
 * One page of mailbox messages.
 */
public class GetMessageResponseResult {
    private List<MessageListItem> messageList;

    public List<MessageListItem> getMessageList() {
        return messageList;
    }
}
