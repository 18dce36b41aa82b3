package com.drabeno.library.bundle;

import android.bluetooth.BluetoothGatt;

/**
 * An RSSI read from the connected device, handed to onReadRemoteRssi.
 */
public class onReadRemoteRssiBundle extends OnBundle {

    private BluetoothGatt gatt;

    private int rssi;

    private int status;

    /**
     * rssi is the read signal strength in dBm. The tests record it as "rssi -42".
     */
    public onReadRemoteRssiBundle(BluetoothGatt gatt, int rssi, int status) {
        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }

    public int getRssi() {
        return rssi;
    }
}
