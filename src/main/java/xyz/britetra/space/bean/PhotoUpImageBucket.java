/*
 * A plain mutable album record filled through setters; it is Serializable, but its list is
 * serialized only if the list implementation and every LocalMediaUpItem in it are.
 */
package xyz.britetra.space.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A local album: its name, its items and whether it is the one picked.
 */
public class PhotoUpImageBucket implements Serializable {
    private String bucketName;
    /**
     * Set apart from imageList, so nothing keeps it equal to the list's size.
     */
    private int count;
    private List<LocalMediaUpItem> imageList;
    private boolean checked;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<LocalMediaUpItem> getImageList() {
        return imageList;
    }

    public void setImageList(List<LocalMediaUpItem> imageList) {
        this.imageList = imageList;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
