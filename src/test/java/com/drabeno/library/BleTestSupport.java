/*
 * Base of the Robolectric tests. Before each test it registers a fresh BlatandService binder for
 * bindService; after each it destroys the BleManager singleton, so no config or client carries
 * over. Helpers start the manager, push an advertisement into the single LE scan callback, give a
 * device's newest GATT the pen's services and bring the link up, and watch java.util.Timer
 * threads. Main-looper work runs only when idle() is called, so each helper idles before it
 * returns.
 */
package com.drabeno.library;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.bundle.onReadRemoteRssiBundle;
import com.drabeno.library.callback.BlatandAPICallback;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.profile.SmartPenProfile;
import com.drabeno.library.service.BlatandService;
import com.drabeno.library.util.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Runs the library as an app does, under Robolectric: BlatandService answers bindService, the
 * Bluetooth shadows play the adapter and a pen with service fff0 (notify fff4 with descriptor
 * 2902, write fff5), and every callback is recorded in {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestSupport {
    /**
     * The pen's address; the MAC tests match parts of it.
     */
    protected static final String PEN = "D0:B5:C2:C9:2B:6D";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    protected final List<String> events = new ArrayList<>();
    /**
     * Returned by Recorder.onDeviceFound; tests set it to false so that a found device is reported
     * but not connected.
     */
    protected boolean connectOnFound = true;
    /**
     * Set by connect, so a test can put a value on it and fire a change or a read.
     */
    protected BluetoothGattCharacteristic notify;
    protected BluetoothDevice pen;

    @Before
    public void bindService() {
        BlatandService service = Robolectric.setupService(BlatandService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlatandService.class),
                service.onBind(new Intent(app, BlatandService.class)));
    }

    @After
    public void destroy() {
        // BleManager is a singleton; without this the next test would find it already inited.
        BleManager.getInstance().destroy();
    }

    protected BleConfig.Builder penConfig() {
        // setDefaultValue(false) stops build from putting the defaults back over the setters (see
        // BleConfigTest); "Pen" matches advertised names such as "Pen_001".
        return new BleConfig.Builder(app).setDefaultValue(false).setMatchType(BleConfig.MatchType.NAME)
                .setBluetoothName("Pen").setProfile(new SmartPenProfile()).setConfigUUID(true);
    }

    protected void start(BleConfig config) {
        BleManager.getInstance().init(config);
        // A fresh Recorder each start, writing into this test's events.
        BleManager.getInstance().onCreate(app, new Recorder());
        idle();
    }

    protected BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Assumes scanning is running with one registered callback; the advertisement has RSSI -60
        // and empty record bytes.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        idle();
        return device;
    }

    /** The device's latest GATT, its services discoverable, then the link comes up. */
    protected BluetoothGatt connect(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is the one the manager opened last, for example after a reconnect.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(SmartPenProfile.UUID_MAIN_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(SmartPenProfile.UUID_NOTIFY_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SmartPenProfile.UUID_NOTIFY_DESCRIPTOR2),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SmartPenProfile.UUID_WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Discoverable, so service discovery finds fff0; allowing notification on fff4 lets the
        // enable write succeed.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Fires the connection callback; idle then runs the work the manager posted, up to
        // discovery.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    /** Starts with auto scan and auto connect, and connects the pen. */
    protected BluetoothGatt startConnected(BleConfig.Builder config) {
        start(config.setAutoScan().setAutoConnect().build());
        pen = advertise(PEN, "Pen_001");
        BluetoothGatt gatt = connect(pen);
        // Only what happens after the connection is left for the test to compare.
        events.clear();
        return gatt;
    }

    /** The threads of the java.util.Timers alive now, as the RSSI timer's. */
    protected static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread "Timer-" plus a serial number unless given a name.
            if (thread.getName().startsWith("Timer-")) threads.add(thread);
        }
        return threads;
    }

    /** Fails unless each timer thread started since {@code before} ends within a second. */
    protected static void assertTimersStopped(Set<Thread> before) throws InterruptedException {
        for (Thread thread : timerThreads()) {
            if (before.contains(thread)) continue;
            // Waits at most one second for each new timer thread to end.
            thread.join(1000);
            assertFalse(thread.getName() + " still runs", thread.isAlive());
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shortUuid(UUID uuid) {
        // Characters 4 to 7 of the UUID text: "0000fff4-0000-1000-8000-00805f9b34fb" gives "fff4".
        return uuid.toString().substring(4, 8);
    }

    private String writeRead(OnWriteReadBundle info) {
        // A bundle with no characteristic is a descriptor write or read.
        UUID uuid = info.getCharacteristic() != null ? info.getCharacteristic().getUuid() : info.getDescriptor().getUuid();
        // For example a write of 1, 2 to fff5 gives "fff5 0102".
        return shortUuid(uuid) + " " + BleUtils.bytesToHexString(info.getWriteReadValue());
    }

    private class Recorder implements BlatandAPICallback {
        public void onStartScan() { events.add("scan"); }
        public boolean onDeviceFound(OnLeScanBundle info) {
            events.add("found " + info.getDevice().getName());
            return connectOnFound;
        }
        public boolean onServiceDiscover(BluetoothGatt gatt) {
            events.add("discovered");
            // Returns the AutoOperation value of the callback interface.
            return AutoOperation;
        }
        public void onNotifyValue(OnChangedBundle info) { events.add("notify " + info.getValue()); }
        public void onWriteValue(OnWriteReadBundle info) { events.add("write " + writeRead(info)); }
        public void onReadValue(OnWriteReadBundle info) { events.add("read " + writeRead(info)); }
        public void onConnectOff() { events.add("off"); }
        public void onConnectOn() { events.add("on"); }
        public void onReadRemoteRssi(onReadRemoteRssiBundle info) { events.add("rssi " + info.getRssi()); }
        public void onScanTimeOut() { events.add("timeout"); }
        /**
         * Low power and no-device-found are not recorded.
         */
        public void onLowpowerWarning() { }
        public void onNoDeviceFound() { }
    }
}
