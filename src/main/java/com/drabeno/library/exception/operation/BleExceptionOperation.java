/*
 * Routes a BleException to one of five abstract callbacks by its runtime type. Subclasses supply
 * the handling for timeout, connect, GATT, initiated and other errors. handlerException returns
 * the same object, so calls can be chained.
 */
package com.drabeno.library.exception.operation;

import com.drabeno.library.exception.BleException;
import com.drabeno.library.exception.ConnectException;
import com.drabeno.library.exception.GattException;
import com.drabeno.library.exception.InitiatedException;
import com.drabeno.library.exception.OtherException;
import com.drabeno.library.exception.TimeoutException;

/**
 * Ble的异常处理类
 */

public abstract class BleExceptionOperation {

    /**
     * Types are tested in the order shown, and only the first match runs. A null argument, or a
     * BleException of none of the five types, reaches no callback, but this is still returned.
     */
    public BleExceptionOperation handlerException(BleException bleException) {
        if (bleException != null) {
            // Example: passing new TimeoutException() calls onTimeoutException once and no other
            // callback.
            if (bleException instanceof TimeoutException) {
                onTimeoutException((TimeoutException) bleException);
            } else if (bleException instanceof ConnectException) {
                onConnectException((ConnectException) bleException);
            } else if (bleException instanceof GattException) {
                onGattException((GattException) bleException);
            } else if (bleException instanceof InitiatedException) {
                onInitiatedException((InitiatedException) bleException);
            } else if (bleException instanceof OtherException) {
                onOtherException((OtherException) bleException);
            }
        }
        return this;
    }

    protected abstract void onOtherException(OtherException otherException);

    protected abstract void onInitiatedException(InitiatedException initiatedException);

    protected abstract void onGattException(GattException gattException);

    protected abstract void onConnectException(ConnectException connectException);
    protected abstract void onTimeoutException(TimeoutException timeoutException);

}
