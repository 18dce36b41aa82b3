/*
 * Static helpers over the platform Bluetooth API. They fetch the adapter from the system
 * BluetoothManager, test and switch its power state, tear down a GATT link, and look up a service,
 * characteristic or descriptor from UUID text. The class holds no state; each helper works only on
 * what it is passed.
 */
package com.drabeno.library.controll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

/**
 * Adapter and GATT operations shared by the services.
 */
public class BleControll {

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Gives null when the system has no Bluetooth service, which is why shouldOpenBluetooth
        // and isCloseBluetooth accept a null adapter.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * True when an adapter is there and must be switched on, because it is off.
     */
    public static boolean shouldOpenBluetooth(BluetoothAdapter adapter) {
        return adapter != null && !adapter.isEnabled();
    }

    public static boolean openBluetooth(BluetoothAdapter adapter) {
        // No null check here or in closeBluetooth: callers must pass an adapter, for example one
        // for which shouldOpenBluetooth returned true.
        return adapter.enable();
    }

    /**
     * True when the adapter is off, or there is none.
     */
    public static boolean isCloseBluetooth(BluetoothAdapter adapter) {
        return adapter == null || !adapter.isEnabled();
    }

    public static boolean closeBluetooth(BluetoothAdapter adapter) {
        return adapter.disable();
    }

    public static void closeBluetoothGatt(BluetoothGatt gatt) {
        // Disconnect drops the link first; close then releases the client, and the gatt object
        // cannot be used again.
        gatt.disconnect();
        gatt.close();
    }

    public static BluetoothGattService getService(BluetoothGatt gatt, String uuid) {
        // UUID.fromString throws IllegalArgumentException on malformed text; getService returns
        // null for a service that discovery did not find.
        return gatt.getService(UUID.fromString(uuid));
    }

    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, String uuid) {
        // The service must not be null, so a null from getService has to be checked before this
        // call.
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    public static BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic, String uuid) {
        return characteristic.getDescriptor(UUID.fromString(uuid));
    }
}
