package com.drabeno.library.bundle;

import android.bluetooth.BluetoothGatt;

/**
 * Result of a successful service discovery, handed to onServiceDiscover.
 */
public class OnServicesDiscoveredBundle extends OnBundle {

    private BluetoothGatt gatt;

    private int status;

    /**
     * The status is stored as given. Only the gatt is read back, through getGatt.
     */
    public OnServicesDiscoveredBundle(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
}
