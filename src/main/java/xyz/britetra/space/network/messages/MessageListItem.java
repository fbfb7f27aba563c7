package xyz.britetra.space.network.messages;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * One mailbox message: who marked it, the application that sent it, its type, when it came (epoch
 * ms) and whether it has an attachment.
 */
public class MessageListItem implements BritetraKeep {
    private Integer id;
    private String messageMarker;
    private String applicationName;
    private String type;
    private String avatar;
    private long timestamp;
    private boolean hasAttachment;

    public Integer getId() {
        return id;
    }

    public String getMessageMarker() {
        return messageMarker;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getType() {
        return type;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }
}
