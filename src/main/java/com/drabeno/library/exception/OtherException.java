/*
 * BleException subtype with fixed code 37 and a description from the caller.
 */
package com.drabeno.library.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(37, description);
    }
}
