package com.drabeno.library.exception;

/**
 * Every instance carries code 33, so callers tell it apart by getCode.
 */
public class GattException extends BleException {

    public GattException(String description) {
        // Code 33, apart from connect (32), timeout (34), initiated (35) and other (37) errors.
        super(33, description);
    }
}
