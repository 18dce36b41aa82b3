/*
 * Declares what a BLE device profile supplies: device name and mac, service, characteristic and
 * descriptor UUID strings, and a connection mode.
 */
package com.drabeno.library.profile;

import com.drabeno.library.config.BleConfig;

public interface BaseProfile {
    String getBluetoothName();

    String getBluetoothMac();

    String getMainService();

    BleConfig.ConnectionMode setConnectionMode();

    String getWriteCharacteristic();

    String getWriteDescriptor();

    String getNotifyCharacteristic();

    String getNotifyDescriptor();

    String getReadCharacteristic();

}
