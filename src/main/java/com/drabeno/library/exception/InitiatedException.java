/*
 * BleException subtype with fixed code 35 and a description from the caller.
 */
package com.drabeno.library.exception;

public class InitiatedException extends BleException {
    public InitiatedException(String description) {
        super(35, description);
    }
}
