/*
 * Stores a file's fields as set and returns them unchanged. FileAdapter reads mime to tell folders
 * from files, name for the icon and label, size only for files, and timestamp for the time text.
 */
package xyz.britetra.space.bean;

/**
 * A box file or folder as the file screens show it.
 */
public class CustomizeFile {
    private String id;
    private String name;
    private String path;
    private String mime;
    private String md5;
    /**
     * FileAdapter shows the size only when mime is not "folder", so a folder's size is never
     * displayed.
     */
    private long size;
    /**
     * Read by FileAdapter as epoch milliseconds; 0 or less shows no time at all.
     */
    private long timestamp;
    /**
     * FileAdapter tracks selection by row position and neither reads nor writes this flag.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * "folder" for a folder.
     */
    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
