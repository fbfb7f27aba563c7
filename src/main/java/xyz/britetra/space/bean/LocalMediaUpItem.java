/*
 * A mutable holder filled field by field through its setters, with no checks on any value; being
 * Serializable, an instance can be written whole into a Bundle or an Intent extra.
 */
package xyz.britetra.space.bean;

import java.io.Serializable;

/**
 * A picture, video or document on the phone as MediaStore lists it, to be chosen for upload.
 * modifiedDate is in seconds, duration in milliseconds as text.
 */
public class LocalMediaUpItem implements Serializable {
    private String mediaId;
    private String displayName;
    private String mediaPath;
    /**
     * Stays 0 until set, like every numeric field here.
     */
    private long size;
    private long modifiedDate;
    private String mimeType;
    /**
     * Held as text rather than a number, so a caller must parse it before any arithmetic; null
     * until set.
     */
    private String duration;
    /**
     * The picker's selection state; starts false and changes only through setSelected.
     */
    private boolean selected;

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
