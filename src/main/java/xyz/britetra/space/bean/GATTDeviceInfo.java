/*
 * Describes one request through plain setters and getters that store and return values unchanged.
 * The target is three UUID strings, and the payload may come as text, as bytes, or both; nothing
 * here keeps the two payload forms in step or chooses between them.
 */
package xyz.britetra.space.bean;

/**
 * One queued GATT request of BritetraSpaceBluetoothService: where it goes (service,
 * characteristic, descriptor), its type (the characteristic property bit it uses), and what it
 * writes.
 */
public class GATTDeviceInfo {
    /**
     * UUIDs are kept as text, and nothing here checks their format.
     */
    private String serviceUUID;
    private String characteristicUUID;
    private String descriptorUUID;
    /**
     * characteristicType and characteristicProperty are separate ints with no link enforced
     * between them; both read 0, no bit set, until set.
     */
    private int characteristicType;
    private int characteristicProperty;
    /**
     * A primitive boolean carried with the request, false until set.
     */
    private boolean enable;
    private String writeValue;
    /**
     * Stored by reference: neither the setter nor the getter copies the array, so changing it
     * after setWriteValueByteArray changes what this request holds.
     */
    private byte[] writeValueByteArray;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public void setCharacteristicUUID(String characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public String getDescriptorUUID() {
        return descriptorUUID;
    }

    public void setDescriptorUUID(String descriptorUUID) {
        this.descriptorUUID = descriptorUUID;
    }

    public int getCharacteristicType() {
        return characteristicType;
    }

    public void setCharacteristicType(int characteristicType) {
        this.characteristicType = characteristicType;
    }

    public int getCharacteristicProperty() {
        return characteristicProperty;
    }

    public void setCharacteristicProperty(int characteristicProperty) {
        this.characteristicProperty = characteristicProperty;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getWriteValue() {
        return writeValue;
    }

    public void setWriteValue(String writeValue) {
        this.writeValue = writeValue;
    }

    public byte[] getWriteValueByteArray() {
        return writeValueByteArray;
    }

    public void setWriteValueByteArray(byte[] writeValueByteArray) {
        this.writeValueByteArray = writeValueByteArray;
    }
}
