/*
 * Static helpers: null and empty checks, hex text for bytes, and a log dump of a GATT's discovered
 * services.
 */
package com.drabeno.library.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.drabeno.library.log.BleLog;

public class BleUtils {
    private static final String TAG = "BleUtils：";

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Two upper-case hex digits a byte: 0x0A 0xFF gives "0AFF"; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Sized for two characters per byte.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a signed byte into its unsigned value: (byte) 0xFF is -1, masked it
            // is 255 and prints "FF", while unmasked -1 as an int would print "FFFFFFFF".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Logs the UUID of each discovered service and of its characteristics.
     */
    public static void printBluetoothInfo(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        // getServices lists only discovered services, so before discovery nothing is logged.
        for (BluetoothGattService service : gatt.getServices()) {
            BleLog.i(TAG + "service=" + service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BleLog.i(TAG + "  characteristic=" + characteristic.getUuid());
            }
        }
    }
}
