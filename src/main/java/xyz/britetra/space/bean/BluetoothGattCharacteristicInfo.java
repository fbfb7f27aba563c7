package xyz.britetra.space.bean;

/**
 * One characteristic of a discovered GATT service: its UUID as text and its property bits.
 */
public class BluetoothGattCharacteristicInfo {
    private String characteristicUuid;
    private int property;

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public void setCharacteristicUuid(String characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }
}
