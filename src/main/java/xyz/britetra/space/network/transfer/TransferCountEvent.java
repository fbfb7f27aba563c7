package xyz.britetra.space.network.transfer;

/**
 * Posted when the number of transfers still running changed.
 */
public class TransferCountEvent {
    public final int count;

    public TransferCountEvent(int count) {
        this.count = count;
    }
}
