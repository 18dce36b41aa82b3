/*
 * Notify request built from UUID strings. Unlike the read and write bundles, it parses the
 * descriptor unconditionally, so all three strings must be non-null, valid UUIDs or
 * UUID.fromString throws.
 */
package com.drabeno.library.bundle;

import com.drabeno.library.config.BleConfig;

import java.util.UUID;

public class DoNotifyBundle extends DoBundle {


    public DoNotifyBundle(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, BleConfig.WriteReadAttribute writeReadAttribute) {
        this.writeReadAttribute = writeReadAttribute;
        this.UUID_SERVICE = UUID.fromString(UUID_SERVICE);
        this.UUID_CHARACTERISTIC = UUID.fromString(UUID_CHARACTERISTIC);
        this.UUID_DESCRIPTOR = UUID.fromString(UUID_DESCRIPTOR);
    }
}
