/*
 * Holds one GATT service as a UUID string plus the list of its characteristic descriptions, with
 * getters, setters and a debug string.
 */
package xyz.britetra.space.bean;

import java.util.List;

public class BluetoothGattServiceInfo {
    private String serviceUuid;
    /**
     * Null until set; the setter stores the given list itself and the getter returns that same
     * object, so a caller changing the list changes this holder too.
     */
    private List<BluetoothGattCharacteristicInfo> characteristicInfos;

    public String getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public List<BluetoothGattCharacteristicInfo> getCharacteristicInfos() {
        return characteristicInfos;
    }

    public void setCharacteristicInfos(List<BluetoothGattCharacteristicInfo> characteristicInfos) {
        this.characteristicInfos = characteristicInfos;
    }

    @Override
    public String toString() {
        return "BluetoothGattServiceInfo{" +
                "serviceUuid='" + serviceUuid + '\'' +
                ", characteristicInfos=" + characteristicInfos +
                '}';
    }
}
