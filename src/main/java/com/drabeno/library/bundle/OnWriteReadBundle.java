/*
 * Result of a write or read operation. It carries the GATT connection, the characteristic and
 * descriptor involved, the status code, the attribute kind, the bytes and a success flag. It is a
 * plain mutable holder: the constructor sets every field at once, and setters replace them one at
 * a time. No field is derived from another, so whoever builds it must keep them consistent.
 */
package com.drabeno.library.bundle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.drabeno.library.config.BleConfig;

public class OnWriteReadBundle extends OnBundle {

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic characteristic;

    private BluetoothGattDescriptor descriptor;

    /**
     * Raw status code as passed in; it is stored separately from isSuccess and never checked
     * against it.
     */
    private int status;

    private BleConfig.WriteReadAttribute writeReadAttribute;

    /**
     * Bytes written or read, held by reference rather than copied.
     */
    private byte[] writeReadValue;

    /**
     * Set only from the constructor argument or setIsSuccess, independent of status.
     */
    private boolean isSuccess;

    /**
     * Takes every field at once with no checks, so null references pass straight through to the
     * getters.
     */
    public OnWriteReadBundle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status, BleConfig.WriteReadAttribute writeReadAttribute, byte[] writeReadValue, boolean isSuccess) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.status = status;
        this.writeReadAttribute = writeReadAttribute;
        this.writeReadValue = writeReadValue;
        this.isSuccess = isSuccess;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public BleConfig.WriteReadAttribute getWriteReadAttribute() {
        return writeReadAttribute;
    }

    public void setWriteReadAttribute(BleConfig.WriteReadAttribute writeReadAttribute) {
        this.writeReadAttribute = writeReadAttribute;
    }

    public byte[] getWriteReadValue() {
        return writeReadValue;
    }

    public void setWriteReadValue(byte[] writeReadValue) {
        this.writeReadValue = writeReadValue;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }


    @Override
    public String toString() {
        // Labels writeReadAttribute as writeReadType and writeReadValue as writeValue in the
        // output, and relies on each Bluetooth object's own toString.
        return "OnWriteReadBundle{" +
                "gatt=" + gatt +
                ", characteristic=" + characteristic +
                ", descriptor=" + descriptor +
                ", status=" + status +
                ", writeReadType=" + writeReadAttribute +
                ", writeValue='" + writeReadValue + '\'' +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
