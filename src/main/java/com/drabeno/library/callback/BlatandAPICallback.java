/*
 * Event interface for scanning, connecting, service discovery, notifications, reads, writes and
 * RSSI. Two hooks return a boolean, and the constants give named values for that result.
 */
package com.drabeno.library.callback;

import android.bluetooth.BluetoothGatt;

import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.bundle.onReadRemoteRssiBundle;

public interface BlatandAPICallback {

    /**
     * Interface fields are implicitly public static final, so InterruptOperation (false) and
     * AutoOperation (true) are constants.
     */
    boolean InterruptOperation = false;

    boolean AutoOperation = true;

    void onStartScan();

    boolean onDeviceFound(OnLeScanBundle info);

    boolean onServiceDiscover(BluetoothGatt gatt);

    void onNotifyValue(OnChangedBundle info);

    void onWriteValue(OnWriteReadBundle info);

    void onReadValue(OnWriteReadBundle info);

    void onConnectOff();

    void onConnectOn();

    void onReadRemoteRssi(onReadRemoteRssiBundle info);

    void onScanTimeOut();

    void onLowpowerWarning();

    void onNoDeviceFound();
}
