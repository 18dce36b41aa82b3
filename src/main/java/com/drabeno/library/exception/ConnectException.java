package com.drabeno.library.exception;

/**
 * Every instance carries code 32, so callers tell it apart by getCode.
 */
public class ConnectException extends BleException {

    public ConnectException(String description) {
        // Code 32, apart from gatt (33), timeout (34), initiated (35) and other (37) errors.
        super(32, description);
    }
}
