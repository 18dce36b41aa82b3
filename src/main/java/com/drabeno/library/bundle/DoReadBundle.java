/*
 * Read request built from UUID strings, in which the descriptor is optional.
 */
package com.drabeno.library.bundle;

import com.drabeno.library.config.BleConfig;

import java.util.UUID;

public class DoReadBundle extends DoBundle {


    public DoReadBundle(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, BleConfig.WriteReadAttribute writeReadAttribute) {
        this.writeReadAttribute = writeReadAttribute;
        this.UUID_SERVICE = UUID.fromString(UUID_SERVICE);
        this.UUID_CHARACTERISTIC = UUID.fromString(UUID_CHARACTERISTIC);
        // A null descriptor string leaves UUID_DESCRIPTOR null instead of throwing; service and
        // characteristic must still parse.
        if (UUID_DESCRIPTOR != null) {
            this.UUID_DESCRIPTOR = UUID.fromString(UUID_DESCRIPTOR);
        }
    }

}
