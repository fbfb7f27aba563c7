package xyz.britetra.space.bean;

/**
 * The Bluetooth details of a box, kept as JSON in the box table's "info" column.
 */
public class BritetraBoxInfo {
    private String bluetoothAddress;
    private String bluetoothId;

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getBluetoothId() {
        return bluetoothId;
    }

    public void setBluetoothId(String bluetoothId) {
        this.bluetoothId = bluetoothId;
    }
}
