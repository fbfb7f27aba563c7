package xyz.britetra.space.transfer.model;

/**
 * One upload or download: found by keyName and transferType (102 download, 103 upload); the file
 * is localPath + fileName on the phone; state as in TransferStateEvent; done of size bytes moved.
 */
public class TransferItem {
    public static final int STATE_FINISHED = 1000;
    public static final int STATE_WAITING = 1010;
    public static final int STATE_RUNNING = 1020;
    public static final int STATE_FAILED = 1040;

    public final String keyName;
    public final int transferType;
    public final String fileName;
    public final String localPath;
    public final int state;
    public final long size;
    public final long done;

    public TransferItem(String keyName, int transferType, String fileName, String localPath, int state) {
        this(keyName, transferType, fileName, localPath, state, 0, 0);
    }

    public TransferItem(String keyName, int transferType, String fileName, String localPath, int state, long size, long done) {
        this.keyName = keyName;
        this.transferType = transferType;
        this.fileName = fileName;
        this.localPath = localPath;
        this.state = state;
        this.size = size;
        this.done = done;
    }
}
