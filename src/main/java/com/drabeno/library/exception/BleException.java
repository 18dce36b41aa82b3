package com.drabeno.library.exception;

/**
 * Base of the library's exceptions: each kind carries a code of its own and a description.
 */
public class BleException extends Exception {
    private final int code;

    /**
     * The code tells the kinds apart, and the description becomes the exception message.
     */
    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
