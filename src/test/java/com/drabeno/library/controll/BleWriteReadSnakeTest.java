/*
 * Checks BleWriteReadSnake.create. It turns an interface marked @WriteReadAPI into a proxy whose
 * methods write the bytes of their @ATTRIBUTE, and it hands out one proxy for each interface.
 */
package com.drabeno.library.controll;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drabeno.library.BleTestSupport;
import com.drabeno.library.anno.ATTRIBUTE;
import com.drabeno.library.anno.UUID;
import com.drabeno.library.anno.WriteReadAPI;
import com.drabeno.library.profile.SmartPenProfile;

import org.junit.Test;

public class BleWriteReadSnakeTest extends BleTestSupport {

    @WriteReadAPI
    interface PenApi {
        @UUID(UUIDService = SmartPenProfile.UUID_MAIN_SERVICE, UUIDCharacteristic = SmartPenProfile.UUID_WRITE_CHARACTERISTIC)
        @ATTRIBUTE(writeValue = {0x01, 0x02})
        void wake();

        @ATTRIBUTE(writeValue = {0x03})
        void sleep();
    }

    interface Unmarked {
    }

    @Test
    public void annotatedMethodsWriteTheirBytes() {
        startConnected(penConfig());
        PenApi api = BleWriteReadSnake.create(PenApi.class);
        api.wake();
        api.sleep();
        idle();
        // Each call writes its own bytes, in call order.
        assertEquals(asList("write fff5 0102", "write fff5 03"), events);
    }

    @Test
    public void onlyMarkedInterfacesAreTakenAndEachGetsOneProxy() {
        // assertSame shows that the second create returns the cached proxy.
        assertSame(BleWriteReadSnake.create(PenApi.class), BleWriteReadSnake.create(PenApi.class));
        // String is not an interface and Unmarked lacks the annotation; both must throw
        // IllegalArgumentException.
        for (Class<?> refused : new Class<?>[]{String.class, Unmarked.class}) {
            try {
                BleWriteReadSnake.create(refused);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
