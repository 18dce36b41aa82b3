/*
 * Drives the BLE library end to end in one JVM test, with Robolectric shadows standing in for the
 * Bluetooth adapter, the pen and its GATT server. The test wires the library's binding service,
 * configures and starts BleManager with a printing callback, then plays each radio event by hand:
 * advertisements, connection, service discovery, a notification, a write and a read. Every event
 * is followed by idle(), because the library's work and callbacks posted to the main looper run
 * only when the test drains it. Teardown calls onDestory before destroy.
 */
package com.drabeno.library.example;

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

import com.drabeno.library.BleManager;
import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.callback.SimpleBlatandAPICallback;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.profile.SmartPenProfile;
import com.drabeno.library.service.BlatandService;
import com.drabeno.library.util.BleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * An app talking to a smart pen, run under Robolectric: Robolectric is the Android host and its
 * Bluetooth shadows play the adapter and the pen. Run it with: mvn -B test -Dtest=SmartPenExample
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPenExample {

    @Test
    public void talkToThePen() {
        Application app = RuntimeEnvironment.getApplication();
        // What Android does from the manifest: BlatandService answers bindService.
        BlatandService service = Robolectric.setupService(BlatandService.class);
        // Registers the service's binder with the shadow application, so a bindService call naming
        // BlatandService connects to this very instance instead of finding nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BlatandService.class), service.onBind(new Intent(app, BlatandService.class)));

        // What the app does: configure once, then start with a callback.
        BleConfig config = new BleConfig.Builder(app)
                .setDefaultValue(false)
                .setMatchType(BleConfig.MatchType.NAME)
                .setBluetoothName("Pen")
                .setProfile(new SmartPenProfile())
                .setConfigUUID(true)
                .setAutoScan()
                .setAutoConnect()
                .setAutoNotify()
                .build();
        BleManager.getInstance().init(config);
        BleManager.getInstance().onCreate(app, new SimpleBlatandAPICallback() {
            @Override
            public void onStartScan() {
                System.out.println("scan started");
            }

            @Override
            public boolean onDeviceFound(OnLeScanBundle info) {
                System.out.println("found " + info.getDevice().getName());
                return AutoOperation;
            }

            @Override
            public void onConnectOn() {
                System.out.println("connected");
            }

            @Override
            public boolean onServiceDiscover(BluetoothGatt gatt) {
                System.out.println("services discovered: " + gatt.getServices().size());
                return AutoOperation;
            }

            @Override
            public void onNotifyValue(OnChangedBundle info) {
                System.out.println("notified " + info.getValue());
            }

            @Override
            public void onWriteValue(OnWriteReadBundle info) {
                System.out.println("written to " + info.getWriteReadAttribute() + ": "
                        + BleUtils.bytesToHexString(info.getWriteReadValue()));
            }

            @Override
            public void onReadValue(OnWriteReadBundle info) {
                System.out.println("read " + BleUtils.bytesToHexString(info.getWriteReadValue()));
            }
        });
        // Lets the startup posted by onCreate run, so the scan is already registered when the test
        // looks for its callback below.
        idle();

        // The pen and another device advertise.
        BluetoothDevice pen = device("D0:B5:C2:C9:2B:6D", "Pen_001");
        // Robolectric hands back the one LeScanCallback the library registered with the default
        // adapter.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Both advertisements carry an empty scan record, and only the second device's name begins
        // with the configured name "Pen"; the stronger signal of -50 belongs to the pen.
        scan.onLeScan(device("11:22:33:44:55:66", "Watch_42"), -70, new byte[0]);
        scan.onLeScan(pen, -50, new byte[0]);
        idle();

        // The pen's GATT: service fff0 with notify characteristic fff4 and write characteristic fff5.
        BluetoothGatt gatt = shadowOf(pen).getBluetoothGatts().get(0);
        BluetoothGattService penService = new BluetoothGattService(
                UUID.fromString(SmartPenProfile.UUID_MAIN_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString(SmartPenProfile.UUID_NOTIFY_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SmartPenProfile.UUID_NOTIFY_DESCRIPTOR2),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        penService.addCharacteristic(notify);
        penService.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(SmartPenProfile.UUID_WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added before the connection change so that discovery triggered by
        // connecting can find fff0.
        shadowOf(gatt).addDiscoverableService(penService);
        // Without this, the shadow refuses setCharacteristicNotification on fff4, so enabling
        // notifications would fail.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports a successful connection through the library's GATT callback, starting its
        // connected and discovery handling.
        shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        // The pen notifies a value.
        notify.setValue(new byte[]{0x0A, (byte) 0xFF});
        // Calls the library's registered GATT callback directly, as if the pen had notified the
        // two bytes 0A FF.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();

        // The three bytes sent here should come back through onWriteValue, printed as hex.
        BleManager.getInstance().send(new byte[]{0x01, 0x02, 0x03});
        idle();
        BleManager.getInstance().read(SmartPenProfile.UUID_MAIN_SERVICE, SmartPenProfile.UUID_NOTIFY_CHARACTERISTIC,
                null, BleConfig.WriteReadAttribute.CHARACTERISTIC);
        idle();

        // Teardown runs in this order: onDestory, then idle so its posted work finishes, then
        // destroy.
        BleManager.getInstance().onDestory();
        idle();
        BleManager.getInstance().destroy();
    }

    /**
     * Builds a shadow device and gives it a name, since getName would otherwise return nothing for
     * onDeviceFound to print.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Runs every task queued on the main looper; Robolectric holds posted work until it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
