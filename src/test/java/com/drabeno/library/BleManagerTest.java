/*
 * Drives BleManager end to end through BleTestSupport. Each test configures the pen profile,
 * starts the manager against the shadow adapter, plays advertisements and GATT changes, and
 * compares the recorded callback strings. Together they cover init and lifecycle, binding and
 * unbinding, scan matching by name, MAC or none, scan timeout, connecting, notify, write, read,
 * RSSI, adapter and GATT switching, two clients, and the older service class.
 */
package com.drabeno.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.callback.SimpleBlatandAPICallback;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.config.BleConfig.WriteReadAttribute;
import com.drabeno.library.profile.SmartPenProfile;
import com.drabeno.library.service.BlatandService;
import com.drabeno.library.service.BlatandServie;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BleManagerTest extends BleTestSupport {
    /**
     * The pen's main service, notify characteristic and its descriptor, used when a test names
     * UUIDs explicitly.
     */
    private static final String SERVICE = SmartPenProfile.UUID_MAIN_SERVICE;
    private static final String NOTIFY = SmartPenProfile.UUID_NOTIFY_CHARACTERISTIC;
    private static final String DESCRIPTOR = SmartPenProfile.UUID_NOTIFY_DESCRIPTOR2;

    @Test
    public void initRefusesNullKeepsTheFirstAndIsNeededBeforeOnCreate() {
        try {
            // A null config is refused with IllegalArgumentException.
            BleManager.getInstance().init(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // onCreate with a null callback, before any init, is expected to throw
            // NullPointerException.
            BleManager.getInstance().onCreate(app, null);
            fail();
        } catch (NullPointerException expected) {
        }
        BleManager.getInstance().init(penConfig().setAutoScan().build());
        assertTrue(BleManager.getInstance().isInited());
        // start calls init again with a config that has no auto scan; the "scan" event shows that
        // the first config stayed in force.
        start(penConfig().build());
        assertEquals(asList("scan"), events);
        BleManager.getInstance().destroy();
        // destroy clears the inited state, so the next test starts from scratch.
        assertFalse(BleManager.getInstance().isInited());
    }

    @Test
    public void onCreateBindsAndScansAndOnDestoryClosesAndUnbinds() {
        BluetoothGatt gatt = startConnected(penConfig());
        // Exactly one LE scan callback is registered after auto scan.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // The test expects onDestory to close the open GATT and unbind exactly one service
        // connection.
        BleManager.getInstance().onDestory();
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void onDestoryUnbindsAfterTheServiceProcessDied() {
        start(penConfig().build());
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Called as the system would call it after the service process died.
        connection.onServiceDisconnected(new ComponentName(app, BlatandService.class));
        BleManager.getInstance().onDestory();
        // The same connection is still unbound after the loss.
        assertEquals(asList(connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void twoClientsEachHearTheirOwnCallbacks() {
        // Recorder's onDeviceFound then returns false, so the found device is not connected.
        connectOnFound = false;
        start(penConfig().setAutoScan().build());
        // A second client on the same manager; each client records only its own callbacks.
        BleManager.getInstance().onCreate(app, secondClient());
        idle();
        advertise(PEN, "Pen_001");
        assertEquals(asList("scan", "found Pen_001"), events);
        assertEquals(asList("found Pen_001"), second);
    }

    /** BlatandServie, bound in BlatandService's place, serves the same messages. */
    @Test
    public void theOlderServiceServesTwoClientsStopsScanningOnConnectAndStopsTheOldRssiTimer() throws InterruptedException {
        BlatandServie older = Robolectric.setupService(BlatandServie.class);
        // Registers the older service's binder under BlatandService's component name, so
        // bindService hands the manager the older service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlatandService.class),
                older.onBind(new Intent(app, BlatandServie.class)));
        // Snapshot of the timer threads already alive, so that only threads started by this test
        // are checked later.
        Set<Thread> timers = timerThreads();
        start(penConfig().setMatchType(BleConfig.MatchType.MAC).setBluetoothMac(PEN)
                .setAutoScan().setAutoConnect().setRSSINotify().build());
        BleManager.getInstance().onCreate(app, secondClient());
        idle();
        pen = advertise(PEN, "Pen_001");
        assertEquals(asList("found Pen_001"), second);
        // Once the matching device is found with auto connect on, no scan callback is left
        // registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        connect(pen);
        // After startConnect on the connected pen, every timer thread started in this test is
        // expected to end.
        BleManager.getInstance().startConnect();
        idle();
        assertTimersStopped(timers);
    }

    @Test
    public void scanSwitchesTheAdapterOnAndReportsEachMatchingDeviceOncePerScan() {
        // The adapter starts off; startScan must switch it on.
        shadowOf(adapter).setEnabled(false);
        connectOnFound = false;
        start(penConfig().build());
        BleManager.getInstance().startScan();
        idle();
        assertTrue(adapter.isEnabled());
        // The wrong name, a missing name and a repeat of the pen give nothing, so the first scan
        // yields one "found Pen_001"; a second startScan reports the pen again.
        advertise("11:22:33:44:55:66", "Watch_42");
        advertise("11:22:33:44:55:77", null);
        advertise(PEN, "Pen_001");
        advertise(PEN, "Pen_001");
        BleManager.getInstance().startScan();
        idle();
        advertise(PEN, "Pen_001");
        assertEquals(asList("scan", "found Pen_001", "scan", "found Pen_001"), events);
    }

    @Test
    public void macMatchingReportsOnlyAddressesThatContainTheMac() {
        connectOnFound = false;
        // "C9:2B:6D" is contained in PEN's address "D0:B5:C2:C9:2B:6D" but not in
        // "11:22:33:44:55:66".
        start(penConfig().setMatchType(BleConfig.MatchType.MAC).setBluetoothMac("C9:2B:6D").setAutoScan().build());
        advertise("11:22:33:44:55:66", "Pen_002");
        advertise(PEN, "Pen_001");
        assertEquals(asList("scan", "found Pen_001"), events);
    }

    @Test
    public void noneMatchingReportsEveryNamedDeviceAndConnectsByAddress() {
        connectOnFound = false;
        // With NONE matching, Watch_42 is reported even though its name is not "Pen", and it is
        // connected by address.
        start(penConfig().setMatchType(BleConfig.MatchType.NONE).setAutoScan().build());
        BluetoothDevice watch = advertise("11:22:33:44:55:66", "Watch_42");
        BleManager.getInstance().startConnect("11:22:33:44:55:66");
        idle();
        connect(watch);
        assertEquals(asList("scan", "found Watch_42", "on", "discovered"), events);
    }

    @Test
    public void scanPeriodEndsInTimeoutAndANewScanAsDoesStartTimerScan() {
        start(penConfig().setAutoScan().build());
        // Advances 61 seconds of main-looper time; the expected events show the scan period ending
        // in "timeout" and a new "scan", and startTimerScan adds another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        BleManager.getInstance().startTimerScan();
        idle();
        assertEquals(asList("scan", "timeout", "scan", "scan"), events);
        advertise(PEN, "Pen_001");
        // A device found after all of that is still reported, as the fifth event.
        assertEquals("found Pen_001", events.get(4));
    }

    @Test
    public void autoConnectDiscoversAndADisconnectClosesTheGattAndScansAgain() {
        start(penConfig().setAutoScan().setAutoConnect().build());
        BluetoothDevice pen = advertise(PEN, "Pen_001");
        BluetoothGatt gatt = connect(pen);
        // The link drops; the expected order is "off", then a fresh "scan", and the GATT must be
        // closed.
        shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(asList("scan", "found Pen_001", "on", "discovered", "off", "scan"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void startConnectConnectsTheFoundDeviceOfTheConfiguredName() {
        connectOnFound = false;
        start(penConfig().setAutoScan().setAutoConnect().build());
        BluetoothDevice pen = advertise(PEN, "Pen_001");
        // onDeviceFound returned false, so no GATT was opened despite auto connect until
        // startConnect asks for the configured name.
        assertTrue(shadowOf(pen).getBluetoothGatts().isEmpty());
        BleManager.getInstance().startConnect();
        idle();
        connect(pen);
        assertEquals(asList("scan", "found Pen_001", "on", "discovered"), events);
    }

    @Test
    public void autoNotifyEnablesTheProfileNotificationAndValuesArriveAsHex() {
        start(penConfig().setAutoScan().setAutoConnect().setAutoNotify().build());
        BluetoothGatt gatt = connect(advertise(PEN, "Pen_001"));
        // After auto notify writes 0100 to descriptor 2902, a change carrying 0x0A 0xFF reaches
        // onNotifyValue as "0AFF".
        notify.setValue(new byte[]{0x0A, (byte) 0xFF});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
        assertEquals(asList("scan", "found Pen_001", "on", "discovered", "write 2902 0100", "notify 0AFF"), events);
    }

    @Test
    public void notifyBluetoothEnablesTheGivenCharacteristic() {
        startConnected(penConfig());
        // The same enable write as auto notify, here with the UUIDs passed explicitly.
        BleManager.getInstance().notifyBluetooth(SERVICE, NOTIFY, DESCRIPTOR, WriteReadAttribute.CHARACTERISTIC);
        idle();
        assertEquals(asList("write 2902 0100"), events);
    }

    @Test
    public void sendWritesTheProfileCharacteristicOrTheGivenDescriptor() {
        BluetoothGatt gatt = startConnected(penConfig());
        // The bytes alone go to the profile's write characteristic fff5; the later call sends two
        // zero bytes to descriptor 2902.
        BleManager.getInstance().send(new byte[]{1, 2});
        idle();
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        BleManager.getInstance().send(new byte[]{3}, WriteReadAttribute.CHARACTERISTIC);
        BleManager.getInstance().send(SERVICE, NOTIFY, DESCRIPTOR, new byte[]{0, 0}, WriteReadAttribute.DESCRIPTOR);
        idle();
        assertEquals(asList("write fff5 0102", "write fff5 03", "write 2902 0000"), events);
    }

    @Test
    public void sendWithoutConfigUUIDSendsNothing() {
        // Without config UUID there is no default target, so neither send form writes anything.
        BluetoothGatt gatt = startConnected(penConfig().setConfigUUID(false));
        BleManager.getInstance().send(new byte[]{1, 2});
        BleManager.getInstance().send(new byte[]{1, 2}, WriteReadAttribute.CHARACTERISTIC);
        idle();
        assertEquals(Collections.emptyList(), events);
        assertEquals(null, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void readDeliversTheCharacteristicValue() {
        startConnected(penConfig());
        notify.setValue(new byte[]{0x42});
        // fff9 is not in the pen's service, so that read gives no event; only the fff4 read
        // reports 42.
        BleManager.getInstance().read(SERVICE, "0000fff9-0000-1000-8000-00805f9b34fb", null, WriteReadAttribute.CHARACTERISTIC);
        BleManager.getInstance().read(SERVICE, NOTIFY, null, WriteReadAttribute.CHARACTERISTIC);
        idle();
        assertEquals(asList("read fff4 42"), events);
    }

    @Test
    public void rssiIsReadWhileConnectedUntilTheGattIsClosed() throws InterruptedException {
        Set<Thread> timers = timerThreads();
        // The RSSI read does not arrive through the main looper alone, so the test sleeps in real
        // time and idles in 100 ms steps, for at most 5 s, until an event appears.
        shadowOf(startConnected(penConfig().setRSSINotify())).setRssi(-42);
        for (int waited = 0; events.isEmpty() && waited < 5000; waited += 100) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("rssi -42", events.get(0));
        // Closing the GATT must also end the RSSI timer thread.
        BleManager.getInstance().openCloseGatt();
        idle();
        assertTimersStopped(timers);
    }

    /**
     * Callbacks heard by the second client only.
     */
    private final List<String> second = new ArrayList<>();

    /** Another app's callback, recording the devices it is told of. */
    private SimpleBlatandAPICallback secondClient() {
        return new SimpleBlatandAPICallback() {
            @Override
            public boolean onDeviceFound(OnLeScanBundle info) {
                second.add("found " + info.getDevice().getName());
                // Returning false keeps this client from asking for a connect.
                return false;
            }

            @Override
            public void onNotifyValue(OnChangedBundle info) {
            }
        };
    }

    @Test
    public void openOrCloseBluetoothSwitchesTheAdapter() {
        start(penConfig().build());
        // true switches the adapter on and false switches it off, each checked after the looper
        // has run.
        BleManager.getInstance().openOrCloseBluetooth(true);
        idle();
        assertTrue(adapter.isEnabled());
        BleManager.getInstance().openOrCloseBluetooth(false);
        idle();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void openCloseGattClosesTheGatt() {
        BluetoothGatt gatt = startConnected(penConfig());
        // openCloseGatt on a connected manager closes its GATT.
        BleManager.getInstance().openCloseGatt();
        idle();
        assertTrue(shadowOf(gatt).isClosed());
    }
}
