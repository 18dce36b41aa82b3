package com.drabeno.library.bundle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A value notified by the device, handed to onNotifyValue as hex text.
 */
public class OnChangedBundle extends OnBundle {

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic characteristic;

    private String value;

    /**
     * The value arrives as hex text. The test turns bytes 0x0A 0xFF into "0AFF".
     */
    public OnChangedBundle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String value) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
