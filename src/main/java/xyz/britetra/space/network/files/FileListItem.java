/*
 * Holds one listing entry as read-only data: no constructor or setter assigns its fields, so each
 * getter returns whatever the reply filled in.
 */
package xyz.britetra.space.network.files;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * One file or folder on the box as the box lists it. path is the folder holding it, ending in "/".
 */
public class FileListItem implements Serializable, BritetraKeep {
    private String uuid;
    private String parentUuid;
    private String name;
    /**
     * Ends in "/", so the entry's full location is path followed by name.
     */
    private String path;
    /**
     * Boxed, like the Long fields below, so it stays null when the reply leaves it out; unboxing a
     * null here throws NullPointerException.
     */
    private Boolean is_dir;
    private Long size;
    private String md5;
    private String mime;
    private String category;
    private Long createdAt;
    private Long modifyAt;

    public String getUuid() {
        return uuid;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Boolean getIs_dir() {
        return is_dir;
    }

    public Long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getMime() {
        return mime;
    }

    public String getCategory() {
        return category;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getModifyAt() {
        return modifyAt;
    }
}
