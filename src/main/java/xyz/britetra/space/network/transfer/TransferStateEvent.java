package xyz.britetra.space.network.transfer;

/**
 * Posted when a transfer changed state. transferType is 102 for a download and 103 for an
 * upload; state 1000 is finished and 1040 failed. keyName finds the transfer in
 * TransferDatabase.
 */
public class TransferStateEvent {
    public final String keyName;
    public final String fileName;
    public final int transferType;
    public final int state;

    public TransferStateEvent(String keyName, String fileName, int transferType, int state) {
        this.keyName = keyName;
        this.fileName = fileName;
        this.transferType = transferType;
        this.state = state;
    }
}
