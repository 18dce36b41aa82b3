/*
 * Checks that BleExceptionOperation sends each exception type to its own handler, in call order.
 * An anonymous subclass records a label per handler call, and the test chains handlerException
 * calls, which works because each call returns an object that accepts the next one. A trailing
 * null must add no label.
 */
package com.drabeno.library.exception.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.drabeno.library.exception.ConnectException;
import com.drabeno.library.exception.GattException;
import com.drabeno.library.exception.InitiatedException;
import com.drabeno.library.exception.OtherException;
import com.drabeno.library.exception.TimeoutException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BleExceptionOperationTest {
    /**
     * Labels in the order the handlers ran, so the assertion checks dispatch order as well as
     * type.
     */
    private final List<String> handled = new ArrayList<>();

    private final BleExceptionOperation operation = new BleExceptionOperation() {
        protected void onOtherException(OtherException e) { handled.add("other"); }
        protected void onInitiatedException(InitiatedException e) { handled.add("initiated"); }
        protected void onGattException(GattException e) { handled.add("gatt"); }
        protected void onConnectException(ConnectException e) { handled.add("connect"); }
        protected void onTimeoutException(TimeoutException e) { handled.add("timeout"); }
    };

    @Test
    public void eachKindReachesItsOwnHandlerAndNullReachesNone() {
        operation.handlerException(new TimeoutException())
                .handlerException(new ConnectException("lost"))
                .handlerException(new GattException("no service"))
                .handlerException(new InitiatedException("not inited"))
                .handlerException(new OtherException("other"))
                .handlerException(null);
        // Five calls with exceptions give five labels; the null call adds none.
        assertEquals(asList("timeout", "connect", "gatt", "initiated", "other"), handled);
    }
}
