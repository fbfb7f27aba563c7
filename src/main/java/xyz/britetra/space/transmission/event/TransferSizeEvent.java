package xyz.britetra.space.transmission.event;

/**
 * Posted when a transfer has moved size bytes of the box file id. taskId finds the transfer in
 * TransferDatabase; type is as in TransferStateEvent.
 */
public class TransferSizeEvent {
    public final String id;
    public final String taskId;
    public final long size;
    public final int type;

    public TransferSizeEvent(String id, String taskId, long size, int type) {
        this.id = id;
        this.taskId = taskId;
        this.size = size;
        this.type = type;
    }
}
