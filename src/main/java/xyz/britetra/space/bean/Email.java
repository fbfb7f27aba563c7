/*
 * Keeps a message with fields fixed at construction, except the read flag, which starts false and
 * changes only through setRead.
 */
package xyz.britetra.space.bean;

/**
 * One mailbox message as the email tab shows it; read is kept on the phone only.
 */
public class Email {
    private final String messageMarker;
    private final String applicationName;
    private final String type;
    private final String avatar;
    private final long timestamp;
    private final boolean hasAttachment;
    /**
     * Neither final nor a constructor argument, so an Email built again from the same data starts
     * unread.
     */
    private boolean read;

    /**
     * Arguments are stored as given, with no null checks; timestamp is a plain long.
     */
    public Email(String messageMarker, String applicationName, String type, String avatar, long timestamp, boolean hasAttachment) {
        this.messageMarker = messageMarker;
        this.applicationName = applicationName;
        this.type = type;
        this.avatar = avatar;
        this.timestamp = timestamp;
        this.hasAttachment = hasAttachment;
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

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
