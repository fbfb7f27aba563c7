package xyz.britetra.space.transfer.model;

/**
 * One upload or download: found by keyName and transferType (102 download, 103 upload); the file
 * is localPath + fileName on the phone; state as in TransferStateEvent.
 */
public class TransferItem {
    public final String keyName;
    public final int transferType;
    public final String fileName;
    public final String localPath;
    public final int state;

    public TransferItem(String keyName, int transferType, String fileName, String localPath, int state) {
        this.keyName = keyName;
        this.transferType = transferType;
        this.fileName = fileName;
        this.localPath = localPath;
        this.state = state;
    }
}
