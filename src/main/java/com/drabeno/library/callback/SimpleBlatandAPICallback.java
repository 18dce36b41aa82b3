/*
 * Adapter giving every callback an empty or default body except onNotifyValue, which stays
 * abstract. A subclass must implement only that method and may override the rest.
 */
package com.drabeno.library.callback;

import android.bluetooth.BluetoothGatt;

import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.bundle.onReadRemoteRssiBundle;

public abstract class SimpleBlatandAPICallback implements BlatandAPICallback {
    @Override
    public void onStartScan() {
    }

    /**
     * Returns AutoOperation (true) for each found device; a subclass overrides this to return
     * InterruptOperation instead.
     */
    @Override
    public boolean onDeviceFound(OnLeScanBundle info) {
        return AutoOperation;
    }

    /**
     * Also returns true by default when services are discovered.
     */
    @Override
    public boolean onServiceDiscover(BluetoothGatt gatt) { return AutoOperation; }

    /**
     * Redeclared abstract so concrete subclasses are forced to handle notified values.
     */
    @Override
    public abstract void onNotifyValue(OnChangedBundle info);

    @Override
    public void onReadValue(OnWriteReadBundle info) {

    }

    @Override
    public void onWriteValue(OnWriteReadBundle info){

    }

    @Override
    public void onConnectOff() {

    }

    @Override
    public void onConnectOn() {

    }

    @Override
    public void onReadRemoteRssi(onReadRemoteRssiBundle info) {
    }

    @Override
    public void onScanTimeOut() {
    }

    @Override
    public void onLowpowerWarning() {

    }

    @Override
    public void onNoDeviceFound() {

    }

}
