/*
 * Implements BaseProfile with fixed UUID strings. The getters return the main service, notify
 * characteristic, write characteristic and second notify descriptor constants. They return null
 * for name, mac, write descriptor and read characteristic, and report the OTO connection mode.
 * Every constant is public static, so other code can read it without an instance.
 */
package com.drabeno.library.profile;

import com.drabeno.library.config.BleConfig;

public class SmartPenProfile implements BaseProfile {

    public static final String mBluetoothName = "Pen_001";

    public static final String mBluetoothMac = "D0:B5:C2:C9:2B:6D";

    public static final String UUID_MAIN_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_NOTIFY_CHARACTERISTIC = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WRITE_CHARACTERISTIC = "0000fff5-0000-1000-8000-00805f9b34fb";

    /**
     * Two notify descriptor UUIDs are defined, but getNotifyDescriptor returns only the second.
     */
    public static final String UUID_NOTIFY_DESCRIPTOR1 = "00002901-0000-1000-8000-00805f9b34fb";
    public static final String UUID_NOTIFY_DESCRIPTOR2 = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String mPin = "123456";

    /**
     * No getter in this class returns the battery service or battery characteristic constants.
     */
    public static final String UUID_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BATTERY_WRITENOTIFY_CHARACTERISTIC = "00002a19-0000-1000-8000-00805f9b34fb";

    @Override
    public String getBluetoothName() {
        // Returns null, so the name is available only through the static field.
        return null;
    }

    @Override
    public String getBluetoothMac() {
        return null;
    }

    @Override
    public String getMainService() {
        return UUID_MAIN_SERVICE;
    }

    @Override
    public String getNotifyCharacteristic() {
        return UUID_NOTIFY_CHARACTERISTIC;
    }

    @Override
    public String getWriteCharacteristic() {
        return UUID_WRITE_CHARACTERISTIC;
    }

    @Override
    public String getWriteDescriptor() {
        return null;
    }

    @Override
    public String getReadCharacteristic() {
        return null;
    }

    @Override
    public String getNotifyDescriptor() {
        return UUID_NOTIFY_DESCRIPTOR2;
    }

    @Override
    public BleConfig.ConnectionMode setConnectionMode() {
        // This is the only method that SuperManProfile overrides, where it returns MTO.
        return BleConfig.ConnectionMode.OTO;
    }

}
