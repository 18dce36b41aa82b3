/*
 * BleException subtype with fixed code 34 and a fixed timeout message.
 */
package com.drabeno.library.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(34, "Timeout Exception Occurred! ");
    }
}
