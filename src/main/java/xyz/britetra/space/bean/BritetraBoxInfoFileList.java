/*
 * Pairs a list of file entries with the identifier string of the directory they were listed from,
 * so both can be stored and read back together.
 */
package xyz.britetra.space.bean;

import java.util.List;

import xyz.britetra.space.network.files.FileListItem;

/**
 * Description: 家庭盒子存储的一些信息的数据类型
 *
 */
public class BritetraBoxInfoFileList {
    /**
     * 文件列表信息
     */
    private List<FileListItem> fileList;
    /**
     * 当前所在目录信息
     */
    private String currentUUID;

    /**
     * Returns the stored list itself, not a copy, and null until setFileList is called.
     */
    public List<FileListItem> getFileList() { return fileList; }

    public void setFileList(List<FileListItem> fileList) { this.fileList = fileList; }

    public String getCurrentUUID() { return currentUUID; }

    public void setCurrentUUID(String currentUUID) { this.currentUUID = currentUUID; }

    @Override
    public String toString() {
        // The list prints through each FileListItem's own toString.
        return "BritetraBoxInfoFileList{" +
                "fileList=" + fileList +
                ", currentUUID='" + currentUUID + '\'' +
                '}';
    }
}
