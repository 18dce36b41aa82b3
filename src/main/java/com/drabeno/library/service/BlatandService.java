/*
 * Runs Bluetooth LE scanning and one GATT connection inside a bound Android service, driven by
 * Messenger requests and answering all registered clients with broadcast messages. IncomingHandler
 * turns request codes into calls. MESSAGE_REGISTER stores the client's reply Messenger and the
 * shared static BleEngine. MESSAGE_START_SCAN clears and refills mDevices through onLeScan, onScan
 * and putDevice, and MESSAGE_DEVICE_CONNECT picks a found device and opens mBluetoothGatt with
 * mGattCallback, whose results sendMessage broadcasts as MESSAGE_CALLBACK_* codes alongside
 * setState's state changes. The needed order is register, scan, connect, then service discovery
 * before read, write or notify: onScan reads engine, establishConnect looks only in mDevices, and
 * getService finds nothing before discovery.
 */
package com.drabeno.library.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drabeno.library.bundle.DoNotifyBundle;
import com.drabeno.library.bundle.DoReadBundle;
import com.drabeno.library.bundle.DoWriteBundle;
import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnServicesDiscoveredBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.bundle.onReadRemoteRssiBundle;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.config.BleEngine;
import com.drabeno.library.controll.BLEState;
import com.drabeno.library.controll.BleControll;
import com.drabeno.library.log.BleLog;
import com.drabeno.library.profile.SmartPenProfile;
import com.drabeno.library.util.BleUtils;
import com.drabeno.library.util.WeakHandler;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements LeScanCallback itself, so the same object is handed to startLeScan and stopLeScan;
 * stopping a scan needs that same callback instance.
 */
public class BlatandService extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "BlatandServie：";
    public static final String SCANTAG = "BlatandServie-SCANTAG：";
    /**
     * Scan timeout in milliseconds: 60 * 1000 = 60000, so a scan still in the SCANNING state after
     * one minute is stopped by startScan's delayed task and reported as
     * MESSAGE_CALLBACK_ONSCANTIMEOUT.
     */
    public static final long DEFALUT_SCAN_PERIOD = 60 * 1000;
    // 消息通信码
    public static final int MESSAGE_REGISTER = 1,
            MESSAGE_UNREGISTER = 2,
            MESSAGE_START_SCAN = 3,
            MESSAGE_STATE_CHANGED = 4,
            MESSAGE_DEVICE_CONNECT = 5,
            MESSAGE_DEVICE_NOTIFY = 6,
            MESSAGE_DEVICE_WRITE = 7,
            MESSAGE_DEVICE_READ = 8,
            MESSAGE_TIME_SCAN = 9,
            MESSAGE_BLUETOOTH_OPRNCLOSE = 10,
            MESSAGE_CLOSE_GATT = 11;
    // 回调码，从 256 开始
    public static final int MESSAGE_CALLBACK_ONSCANTIMEOUT = 0x100,
            MESSAGE_CALLBACK_DEVICEFOUND = 0x101,
            MESSAGE_CALLBACK_SERVICESDISCOVERED = 0x102,
            MESSAGE_CALLBACK_NOTIFYVALUE = 0x103,
            MESSAGE_CALLBACK_CONNECT_OFF = 0x104,
            MESSAGE_CALLBACK_CONNECT_ON = 0x105,
            MESSAGE_CALLBACK_WRITE = 0x106,
            MESSAGE_CALLBACK_READ = 0x107,
            MESSAGE_CALLBACK_RSSI = 0x108;

    /**
     * Bundle keys of the callback messages: each names the entry stored under the callback code of
     * the same name, so a client reads MESSAGE_CALLBACK_DEVICEFOUND data with
     * MESSAGE_CALLBACK_DEVICEFOUND_KEY, and so on.
     */
    public static final String MESSAGE_CALLBACK_DEVICEFOUND_KEY = "MESSAGE_CALLBACK_DEVICEFOUND_KEY";
    public static final String MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY = "MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY";
    public static final String MESSAGE_CALLBACK_NOTIFYVALUE_KEY = "MESSAGE_CALLBACK_NOTIFYVALUE_KEY";

    /**
     * Used for both characteristic and descriptor write results; the attribute inside the
     * OnWriteReadBundle tells the two apart.
     */
    public static final String MESSAGE_CALLBACK_WRITE_KEY = "MESSAGE_CALLBACK_WRITE_KEY";

    /**
     * Shared by characteristic and descriptor reads in the same way as the write key.
     */
    public static final String MESSAGE_CALLBACK_READ_KEY = "MESSAGE_CALLBACK_READ_KEY";

    /**
     * Carries each timed RSSI reading forwarded by onReadRemoteRssi.
     */
    public static final String MESSAGE_CALLBACK_RSSI_KEY = "MESSAGE_CALLBACK_RSSI_KEY";
    // Message
    private final List<Messenger> mClients = Collections.synchronizedList(new LinkedList<Messenger>());
    /**
     * Found devices keyed by address, filled only during a scan; establishConnect can connect only
     * to a device (by address or name) found since the last startScan.
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * Only ConnectGattDevice.connect adds entries here, keyed by device address.
     */
    private final HashMap<String, ConnectGattDevice> gatts = new HashMap<>();

    // handler处理Message
    private static class IncomingHandler extends Handler {
        /**
         * Held weakly so a queued message or a client's binder does not keep a destroyed service
         * alive; a message that arrives after the service is collected is dropped.
         */
        private final WeakReference<BlatandService> weakService;

        IncomingHandler(BlatandService service) {
            weakService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final BlatandService service = weakService.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_START_SCAN:
                    // A scan request is refused while CONNECTED; a scan already running is left as
                    // it is.
                    if (service.mState != BLEState.CONNECTED) {
                        service.startScan();
                        BleLog.i(TAG + "MESSAGE_START_SCAN");
                    } else {
                        BleLog.i(TAG + "MESSAGE_START_SCAN DONT REPEAT SCAN AFTER CONNECTED");
                    }
                    break;
                case MESSAGE_REGISTER:
                    // engine is static and replaced on every registration, so the last client to
                    // register decides match rules, profile and RSSI polling for all clients.
                    BlatandService.engine = (BleEngine) msg.obj;
                    // The reply Messenger becomes a broadcast target; registering the same one
                    // twice adds it twice, so that client then gets each message twice.
                    service.mClients.add(msg.replyTo);
                    BleLog.i(TAG + "MESSAGE_REGISTER：engine=" + engine.toString());
                    break;
                case MESSAGE_UNREGISTER:
                    service.mClients.remove(msg.replyTo);
                    // When connected, unregistering closes the GATT and stops RSSI polling, even
                    // if other clients are still registered.
                    if (service.mState == BLEState.CONNECTED && service.mBluetoothGatt != null) {
                        BleControll.closeBluetoothGatt(service.mBluetoothGatt);
                        service.doCancelTimeRSSI();
                    }
                    BleLog.i(TAG + "MESSAGE_UNREGISTER");
                    break;

                case MESSAGE_STATE_CHANGED:
                    BleLog.i(TAG + "MESSAGE_STATE_CHANGED");
                    break;
                // msg.obj is the address or name text handed to establishConnect.
                case MESSAGE_DEVICE_CONNECT://连接
                    service.establishConnect((String) msg.obj);
                    BleLog.i(TAG + "MESSAGE_DEVICE_CONNECT");
                    BleLog.e(SCANTAG + "MESSAGE_DEVICE_CONNECT");
                    break;
                case MESSAGE_DEVICE_NOTIFY://通知
                    // Exceptions from notifyValue, doWrite and doRead are caught here, so a missing
                    // characteristic or descriptor does not reach the looper.
                    try {
                        // msg.obj picks the path: a DoNotifyBundle enables the one characteristic
                        // it names, anything else is taken as a BluetoothGatt and gets the engine
                        // profile's notifications.
                        if (msg.obj instanceof DoNotifyBundle) {
                            service.notifyValue((DoNotifyBundle) msg.obj);
                        } else {
                            service.notifyValue((BluetoothGatt) msg.obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BleLog.i(TAG + "MESSAGE_DEVICE_NOTIFY");
                    break;

                // msg.obj must be a DoWriteBundle naming service, characteristic, optional
                // descriptor and the value to write.
                case MESSAGE_DEVICE_WRITE:
                    try {
                        service.doWrite((DoWriteBundle) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BleLog.i(TAG + "MESSAGE_DEVICE_WRITE");
                    break;
                // msg.obj must be a DoReadBundle; the value arrives later through
                // onCharacteristicRead or onDescriptorRead as MESSAGE_CALLBACK_READ.
                case MESSAGE_DEVICE_READ:
                    try {
                        service.doRead((DoReadBundle) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Starts a scan regardless of state, unlike MESSAGE_START_SCAN, which refuses
                // while CONNECTED.
                case MESSAGE_TIME_SCAN:
                    service.timeScan();
                    break;
                // msg.obj is a Boolean: true turns the adapter on if needed, false turns it off.
                case MESSAGE_BLUETOOTH_OPRNCLOSE:
                    service.doUnfold((Boolean) msg.obj);
                    break;
                // Drops the current connection through close(); mDevices is kept, so a later
                // connect can reuse devices found earlier without rescanning.
                case MESSAGE_CLOSE_GATT:
                    service.close();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void close() {
        // No-op when no GATT exists; otherwise clients get DISCONNECTING, then the handle is
        // dropped so later reads and writes do nothing. A closed GATT gives no disconnect
        // callback, so the RSSI timer is stopped here.
        if (mBluetoothGatt != null) {
            setState(BLEState.DISCONNECTING);
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
            doCancelTimeRSSI();
        }
    }

    /**
     * Fetches the adapter first if no scan has done so; each branch checks the adapter's current
     * state, so an adapter already on or off as requested is left alone.
     */
    private void doUnfold(Boolean unfold) {
        if (mBluetooth == null) {
            mBluetooth = BleControll.getBluetoothAdapter(this);
        }
        if (unfold) {
            if (BleControll.shouldOpenBluetooth(mBluetooth)) {
                BleControll.openBluetooth(mBluetooth);
            }
        } else {
            if (!BleControll.isCloseBluetooth(mBluetooth)) {
                BleControll.closeBluetooth(mBluetooth);
            }
        }
    }

    private void doRSSI() {
        // Called from the RSSI timer thread; it does nothing once the GATT handle has been
        // cleared. The handle is read once, as another thread may clear it.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            BleLog.i(TAG + "doRSSI-readRemoteRssi");
            gatt.readRemoteRssi();
        }
    }

    /**
     * Logs the state and rescans; startScan stops any scan already running and empties mDevices.
     */
    private void timeScan() {
        BleLog.i(TAG + "timeScan-mState=" + mState);
        BleLog.i(TAG + "MESSAGE_TIME_SCAN");
        startScan();
    }

    /**
     * Starts an asynchronous read of a characteristic, or of one of its descriptors when the
     * bundle's attribute is DESCRIPTOR; with no GATT or an unknown service nothing happens.
     */
    private void doRead(DoReadBundle info) {
        if (mBluetoothGatt != null) {
            BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(info.getUUID_SERVICE());
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(info.getUUID_CHARACTERISTIC());
                if (info.getWriteReadAttribute() == BleConfig.WriteReadAttribute.DESCRIPTOR) {
                    // The descriptor is looked up under the named characteristic, so the bundle
                    // needs both UUIDs to match.
                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(info.getUUID_DESCRIPTOR());
                    boolean b2 = mBluetoothGatt.readDescriptor(descriptor);
                    BleLog.i(TAG + "readDescriptor-b2=" + b2);
                } else {
                    // The boolean only says whether the stack accepted the request; it is just
                    // logged, so a rejected read never produces a MESSAGE_CALLBACK_READ.
                    boolean b = mBluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
                    BleLog.i(TAG + "readCharacteristic-b2=" + b);
                }
            }
        }
    }

    /**
     * Same lookup as doRead, but the bundle's value is stored into the descriptor or
     * characteristic before the write is started; completion comes back through
     * onCharacteristicWrite or onDescriptorWrite as MESSAGE_CALLBACK_WRITE.
     */
    private void doWrite(DoWriteBundle info) throws Exception {
        if (mBluetoothGatt != null) {
            BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(info.getUUID_SERVICE());
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(info.getUUID_CHARACTERISTIC());
                if (info.getWriteReadAttribute() == BleConfig.WriteReadAttribute.DESCRIPTOR) {
                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(info.getUUID_DESCRIPTOR());
                    // setValue must come first, as writeDescriptor sends the value the descriptor
                    // object holds at the time of the call.
                    descriptor.setValue(info.getValue());
                    boolean b2 = mBluetoothGatt.writeDescriptor(descriptor);
                    BleLog.i(TAG + "writeDescriptor-b2=" + b2);
                } else {
                    bluetoothGattCharacteristic.setValue(info.getValue());
                    boolean b = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    BleLog.i(TAG + "writeCharacteristic-b2=" + b);
                }
            }
        }
    }

    /**
     * Enables notifications for the registered engine's profile: its notify characteristic and
     * SmartPenProfile's write characteristic, both set up through the same descriptor UUID taken
     * from the profile. Nothing happens when gatt or engine is null or the main service is not
     * found.
     */
    private void notifyValue(BluetoothGatt gatt) throws Exception {
        if (gatt != null && engine != null) {
            BluetoothGattService service = BleControll.getService(gatt, engine.getProfile().getMainService());
            if (service == null) return;
            BluetoothGattCharacteristic characteristic = BleControll.getCharacteristic(service, engine.getProfile().getNotifyCharacteristic());
            BluetoothGattCharacteristic characteristic2 = BleControll.getCharacteristic(service, SmartPenProfile.UUID_WRITE_CHARACTERISTIC);
            // The profile gives the descriptor as text; UUID.fromString rejects text not in the
            // 8-4-4-4-12 hex form.
            UUID descriptor = UUID.fromString(engine.getProfile().getNotifyDescriptor());
            // Both descriptor writes are started back to back; their outcomes come back as
            // MESSAGE_CALLBACK_WRITE messages from onDescriptorWrite.
            enableNotification(true, characteristic, descriptor);
            enableNotification(true, characteristic2, descriptor);
        }
    }

    // Enables notification of the requested characteristic on the connected GATT.
    private void notifyValue(DoNotifyBundle info) {
        if (mBluetoothGatt == null) return;
        BluetoothGattService service = mBluetoothGatt.getService(info.getUUID_SERVICE());
        if (service == null) return;
        enableNotification(true, service.getCharacteristic(info.getUUID_CHARACTERISTIC()), info.getUUID_DESCRIPTOR());
    }

    /**
     * Notification needs two steps: setCharacteristicNotification makes the local stack deliver
     * onCharacteristicChanged, and writing the client configuration descriptor asks the remote
     * device to send. Returns false at the first step that fails; true only means the descriptor
     * write was started.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic, UUID descriptor) {
        if (mBluetoothGatt == null || characteristic == null)
            return false;
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable))//启用本地的GATT通知
            return false;
        //从特征当中取出这个描述值
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptor);
        if (clientConfig == null)
            return false;
        //将描述值设置为可接收通知的使能
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return mBluetoothGatt.writeDescriptor(clientConfig);
    }

    // 开始执行连接操作
    private void establishConnect(String establishName) {
        // Lookup is by address, the key used in putDevice, then by a found device whose name
        // contains the text, as onScan's NAME rule does; an unknown address or name does nothing.
        BluetoothDevice device = mDevices.get(establishName);
        // Fallback by name: every held device has a non-null name, since onScan skips nameless
        // devices. If several names contain the text, the first in HashMap order wins, not scan
        // order; for example "Pen" matches both "Pen-01" and "MyPen".
        for (BluetoothDevice found : mDevices.values()) {
            if (device == null && found.getName().contains(establishName)) {
                device = found;
            }
        }
        BleLog.e(SCANTAG + "device=" + device);
        if (device != null) {
            // Any previous connection is dropped first, so only one GATT is held at a time; its
            // RSSI timer too, as a closed GATT gives no disconnect callback.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
                doCancelTimeRSSI();
            }
            // autoConnect is false, so this is a direct connection attempt; its outcome arrives in
            // mGattCallback.onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            // mState is set here without setState, so no MESSAGE_STATE_CHANGED goes out at this
            // point; being CONNECTED also makes onLeScan stop the scan on its next result and
            // keeps the scan timeout from acting.
            if (mBluetoothGatt != null) {
                mState = BLEState.CONNECTED;
            }
            BleLog.e(SCANTAG + "first-gatt=" + mBluetoothGatt.toString());
            BleLog.e(SCANTAG + "device.connectGatt");
        }
    }

    // 停止扫描
    private void stopScanImmediately() {
        // Expects mBluetooth to have been set by an earlier scan or doUnfold.
        mBluetooth.stopLeScan(this);
    }

    // 开始扫描
    private void startScan() {
        // 停止
        BleLog.i(TAG + mState);
        // Any earlier scan is stopped before mDevices is cleared, so it does not go on adding to
        // the fresh list.
        if (mBluetooth != null) {
            mBluetooth.stopLeScan(this);
        }
        mDevices.clear();
        if (mBluetooth == null) {
            mBluetooth = BleControll.getBluetoothAdapter(this);
        }
        // If the open request has not taken effect by the isEnabled check below, the state becomes
        // BLUETOOTH_OFF and no scan starts this time.
        if (BleControll.shouldOpenBluetooth(mBluetooth)) {
            BleControll.openBluetooth(mBluetooth);
        }
        if (mBluetooth != null && mBluetooth.isEnabled()) {
            // The timeout is posted before the scan starts; after DEFALUT_SCAN_PERIOD (60000 ms)
            // it stops the scan only if the state is still SCANNING, so a connection or any other
            // state change in between leaves it doing nothing.
            WeakHandler handler = new WeakHandler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mState == BLEState.SCANNING) {
                        BleLog.e(SCANTAG + "stopLeScan");
                        mBluetooth.stopLeScan(BlatandService.this);
                        setState(BLEState.IDLE);
                        sendCallbackMessage(MESSAGE_CALLBACK_ONSCANTIMEOUT, null);
                    }
                }
            }, DEFALUT_SCAN_PERIOD);
            mBluetooth.startLeScan(this);
            setState(BLEState.SCANNING);
        } else {
            // Clients learn that no scan started from a MESSAGE_STATE_CHANGED carrying
            // BLUETOOTH_OFF's ordinal; no timeout is posted in this branch.
            setState(BLEState.BLUETOOTH_OFF);
        }
    }

    // State
    private BLEState mState = BLEState.UNKNOWN;
    // 蓝牙适配器
    private BluetoothAdapter mBluetooth = null;
    // 蓝牙Gatt
    private BluetoothGatt mBluetoothGatt = null;
    // 从客户来一个核心的信息对象
    private static BleEngine engine;
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();
    private static boolean sIsWriting = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind makes a new Messenger and IncomingHandler tied to this service; the handler
        // runs on the main thread's looper, where onBind is called, so requests are handled one at
        // a time in arrival order.
        final Messenger messenger = new Messenger(new IncomingHandler(this));
        return messenger.getBinder();
    }

    /**
     * Broadcasts only real changes. Example: IDLE to SCANNING sends one MESSAGE_STATE_CHANGED with
     * arg1 = BLEState.SCANNING.ordinal(); setting SCANNING again sends nothing.
     */
    private void setState(final BLEState newState) {
        if (mState != newState) {
            mState = newState;
            Message message = getStateMessage();
            if (message != null) {
                sendMessage(message);
            }
        }
    }

    private Message getStateMessage() {
        final Message msg = Message.obtain(null, MESSAGE_STATE_CHANGED);
        if (msg != null) {
            // Only the ordinal is sent, so the order of BLEState's constants is part of the
            // message format shared with clients.
            msg.arg1 = mState.ordinal();
        }
        return msg;
    }

    /**
     * Called from the main thread and from scan and GATT callbacks, so the list is locked for the
     * whole loop, as a synchronizedList must be locked by hand while iterated. Walking from the
     * end lets a dead client be removed without skipping another: with three clients and the
     * middle one failing, i runs 2, 1 (removed), 0 and all three are tried.
     */
    private void sendMessage(final Message msg) {
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                final Messenger messenger = mClients.get(i);
                if (!sendMessage(messenger, msg)) {
                    mClients.remove(messenger);
                }
            }
        }
    }

    /**
     * A RemoteException means the client's binder is gone; false tells the caller to drop that
     * Messenger.
     */
    private boolean sendMessage(final Messenger messenger, final Message msg) {
        boolean success = true;
        try {
            // Each client gets its own copy, since a message can be queued only once.
            messenger.send(Message.obtain(msg));
        } catch (RemoteException e) {
            BleLog.i(TAG + "Lost connection to client", e);
            success = false;
        }

        return success;
    }

    /**
     * Returns the adapter, or null until a scan or doUnfold has fetched it.
     */
    public BluetoothAdapter getBluetooth() {
        if (mBluetooth != null) {
            return mBluetooth;
        }
        return null;
    }

    /**
     * Returns the current connection, or null before establishConnect and after close.
     */
    public BluetoothGatt getBluetoothGatt() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt;
        }
        return null;
    }

    public BLEState getState() {
        return mState;
    }

    //  call
    private void sendCallbackMessage(int callbackCode, Bundle bundle) {
        // A null bundle sends a bare callback code, as for scan timeout and connect on and off.
        Message msg = Message.obtain(null,callbackCode);
        if(msg !=null && bundle !=null){
            msg.setData(bundle);
        }
        sendMessage(msg);
    }

    /**
     * A fresh Bundle per message, so callback payloads are never shared between messages.
     */
    private Bundle getBundle() {
        return new Bundle();
    }

    // Scan
    @Override
    public void onLeScan(BluetoothDevice btd, int rssi, byte[] scanRecord) {
        BleLog.e(SCANTAG + btd.getName() + "/" + btd);
        // While not CONNECTED, results are filtered and stored; once connected, the next result
        // stops the scan instead. onScan and the log below read engine, so a client must have
        // registered before the scan.
        if (mState != BLEState.CONNECTED) {
            onScan(btd, rssi, scanRecord);//过滤扫描到的设备
            BleLog.e(SCANTAG + "Scaning for connect " + engine.getBluetoothMac() + "..........................>>");
        } else {
            mBluetooth.stopLeScan(this);
        }
    }

    private void onScan(BluetoothDevice btd, int rssi, byte[] scanRecord) {
        // Skips null devices, devices already held (BluetoothDevice equality compares addresses)
        // and devices with no name or address, so each device is reported once per scan and every
        // held device has a name.
        if (btd == null || mDevices.containsValue(btd) || btd.getName() == null || btd.getAddress() == null ) {
            return;
        }
        // MAC and NAME match by substring: with bluetoothName "Pen", a device named "Pen-01"
        // matches. NONE keeps every named device; any other match type keeps none.
        if (engine.getMatchType() == BleConfig.MatchType.MAC) {
            if (btd.getAddress().contains(engine.getBluetoothMac())) {
                putDevice(btd, rssi, scanRecord);
            }
        } else if (engine.getMatchType() == BleConfig.MatchType.NAME) {
            if (btd.getName().contains(engine.getBluetoothName())) {
                putDevice(btd, rssi, scanRecord);
            }
        } else if (engine.getMatchType() == BleConfig.MatchType.NONE) {
            putDevice(btd, rssi, scanRecord);
        }
    }

    /**
     * Stores the device under its address, the key establishConnect tries first, then reports it
     * as MESSAGE_CALLBACK_DEVICEFOUND with an OnLeScanBundle carrying the device, RSSI, raw
     * advertisement bytes, name and address.
     */
    private void putDevice(BluetoothDevice btd, int rssi, byte[] scanRecord) {
        BleLog.e(SCANTAG + btd.getName());
        mDevices.put(btd.getAddress(), btd);
        Bundle bundle = getBundle();
        if (bundle != null) {
            OnLeScanBundle bundle2 = new OnLeScanBundle(btd, rssi, scanRecord, btd.getName(), btd.getAddress());
            bundle.putParcelable(MESSAGE_CALLBACK_DEVICEFOUND_KEY,bundle2);
        }
        sendCallbackMessage(MESSAGE_CALLBACK_DEVICEFOUND,bundle);
        BleLog.i(TAG + "Added " + btd.getName() + ": " + btd.getAddress());
    }

    // Connection
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only newState decides: any state other than STATE_CONNECTED, STATE_DISCONNECTING
        // included, is handled as a disconnect with state IDLE, CONNECT_OFF and RSSI polling
        // stopped; status is only logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BleLog.i(TAG + "onConnectionStateChange/gatt=" + gatt + "/status=" + status + "/newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(BLEState.CONNECTED);
                sendCallbackMessage(MESSAGE_CALLBACK_CONNECT_ON,null);
                // Discovery starts right after connecting; its result comes in
                // onServicesDiscovered, and service lookups in doRead, doWrite and notifyValue
                // find services only after it.
                gatt.discoverServices();
                if(engine.isRSSINotify()){
                    doTimeRSSI();
                }
            } else {
                setState(BLEState.IDLE);
                sendCallbackMessage(MESSAGE_CALLBACK_CONNECT_OFF,null);
                if(engine.isRSSINotify()){
                    doCancelTimeRSSI();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BleLog.i(TAG + "----------------------------onServicesDiscovered/gatt=" + gatt + "/status=" + status);
            // Only a successful discovery is reported; on failure clients get no message and no
            // retry is made.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Bundle bundle = getBundle();
                OnServicesDiscoveredBundle bundle2 = new OnServicesDiscoveredBundle(gatt, status);
                bundle.putSerializable(MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY,bundle2);
                sendCallbackMessage(MESSAGE_CALLBACK_SERVICESDISCOVERED,bundle);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BleLog.i(TAG + "onCharacteristicRead/gatt=" + gatt + "/characteristic=" + characteristic.getValue() + "/status=" + (status == BluetoothGatt.GATT_SUCCESS));
            Log.e(TAG, "onCharRead " + gatt.getDevice().getName()
                    + " write " + characteristic.getUuid().toString() + " -> "
                    + BleUtils.bytesToHexString(characteristic.getValue()));
            // isSuccess mirrors status == GATT_SUCCESS, and both go to the client with the
            // characteristic's current value. The descriptor slot is null and the attribute
            // CHARACTERISTIC, which is how clients tell this from onDescriptorRead under the same
            // key.
            boolean isSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isSuccess = true;
            }
            Bundle bundle = getBundle();
            OnWriteReadBundle info = new OnWriteReadBundle(gatt, characteristic, null, status, BleConfig.WriteReadAttribute.CHARACTERISTIC, characteristic.getValue(), isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_READ_KEY, info);
            sendCallbackMessage(MESSAGE_CALLBACK_READ,bundle);
        }

        // Built like the read result but sent as MESSAGE_CALLBACK_WRITE; the value is whatever the
        // local characteristic object holds.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleLog.i(TAG + "onCharacteristicWrite/gatt=" + gatt + "/characteristic=" + characteristic.getValue() + "/status=" + status);
            Log.e(TAG, "onCharWrite " + gatt.getDevice().getName()
                    + " write " + characteristic.getUuid().toString() + " -> "
                    + BleUtils.bytesToHexString(characteristic.getValue()));
            boolean isSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isSuccess = true;
            }
            Bundle bundle = getBundle();
            OnWriteReadBundle info = new OnWriteReadBundle(gatt, characteristic, null, status, BleConfig.WriteReadAttribute.CHARACTERISTIC, characteristic.getValue(), isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_WRITE_KEY, info);
            sendCallbackMessage(MESSAGE_CALLBACK_WRITE,bundle);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BleLog.i(TAG + "onCharacteristicChanged/gatt=" + gatt + "/characteristic=" + characteristic);
            Log.e(TAG, "onCharChange " + gatt.getDevice().getName() + " write " + characteristic.getUuid().toString() + " -> " + BleUtils.bytesToHexString(characteristic.getValue()));
            Bundle bundle = getBundle();
            // Notified values go to clients as a hex string from BleUtils.bytesToHexString rather
            // than as raw bytes.
            OnChangedBundle bundle2 = new OnChangedBundle(gatt, characteristic, BleUtils.bytesToHexString(characteristic.getValue()));
            bundle.putSerializable(MESSAGE_CALLBACK_NOTIFYVALUE_KEY,bundle2);
            sendCallbackMessage(MESSAGE_CALLBACK_NOTIFYVALUE,bundle);
        }

        // Descriptor results reuse the read and write codes and keys, with characteristic null and
        // attribute DESCRIPTOR.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            BleLog.i(TAG + "onDescriptorRead/gatt=" + gatt + "/descriptor=" + descriptor.getValue() + "/status" + status);
            boolean isSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isSuccess = true;
            }
            Bundle bundle = getBundle();
            OnWriteReadBundle info = new OnWriteReadBundle(gatt, null, descriptor, status, BleConfig.WriteReadAttribute.DESCRIPTOR, descriptor.getValue(), isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_READ_KEY, info);
            sendCallbackMessage(MESSAGE_CALLBACK_READ,bundle);
        }

        // This also receives the client configuration write started by enableNotification, so
        // clients see notification setup as a MESSAGE_CALLBACK_WRITE.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleLog.i(TAG + "onDescriptorWrite/gatt=" + gatt + "/descriptor=" + descriptor.getValue() + "/status" + status);
            boolean isSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isSuccess = true;
            }
            Bundle bundle = getBundle();
            OnWriteReadBundle info = new OnWriteReadBundle(gatt, null, descriptor, status, BleConfig.WriteReadAttribute.DESCRIPTOR, descriptor.getValue(), isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_WRITE_KEY, info);
            sendCallbackMessage(MESSAGE_CALLBACK_WRITE,bundle);
        }

        // Only logged; no message goes to clients.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            BleLog.i(TAG + "onReliableWriteCompleted/gatt=" + gatt + "/status=" + status);
        }

        // Receives each reading started by doRSSI, about every 500 ms while polling, and forwards
        // rssi and status even when status is not success.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            BleLog.i(TAG + "onReadRemoteRssi/gatt=" + gatt + "/rssi=" + rssi + "/status" + status);
            Bundle bundle = getBundle();
            onReadRemoteRssiBundle bundle2 = new onReadRemoteRssiBundle(gatt, rssi, status);
            bundle.putSerializable(MESSAGE_CALLBACK_RSSI_KEY, bundle2);
            sendCallbackMessage(MESSAGE_CALLBACK_RSSI,bundle);
        }

        // Only logged as well; clients are not told of MTU changes.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BleLog.i(TAG + "onMtuChanged/gatt=" + gatt + "/mtu=" + mtu + "/status" + status);
        }
    };

    // 读取RSSI
    Timer RSSITimer;

    /**
     * Schedules doRSSI on a new Timer thread: first run after 500 ms, then every 500 ms, so about
     * two readings a second. A new Timer is made each time because a cancelled Timer cannot be
     * scheduled again.
     */
    private void doTimeRSSI() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                doRSSI();
            }
        };
        RSSITimer = new Timer();
        RSSITimer.schedule(task, 500, 500);
    }

    /**
     * Cancelling stops future runs while a run already in progress finishes; calling it with no
     * timer, or a second time, does nothing.
     */
    private void doCancelTimeRSSI() {
        if (RSSITimer != null) {
            RSSITimer.cancel();
        }
    }

    // ConnectGattDevice
    class ConnectGattDevice {
        /**
         * Holds one device, its GATT handle and the callback that handle reports to; connect()
         * opens the handle and records it in gatts.
         */
        private BluetoothGatt gatt;
        private BluetoothDevice device;
        private BluetoothGattCallback callback;

        public ConnectGattDevice() {

        }

        public ConnectGattDevice(BluetoothDevice device, BluetoothGatt gatt, BluetoothGattCallback callback) {
            this.device = device;
            this.gatt = gatt;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "BluetoothContainer [gatt=" + gatt + ";device=" + device + ";callback" + callback + "]";
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public void setCallback(BluetoothGattCallback callback) {
            this.callback = callback;
        }

        public BluetoothGattCallback getCallback() {
            return callback;
        }

        @SuppressWarnings("unused")
        private void connect() {
            if (device != null) {
                // Any handle this holder already has is closed first, so one holder keeps at most
                // one open GATT.
                if (gatt != null) {
                    gatt.close();
                    gatt.disconnect();
                    gatt = null;
                }
                gatt = device.connectGatt(BlatandService.this, false, callback);
                // A new holder is stored rather than this one, so later setter calls on this
                // object do not reach the map entry; an entry for the same address is replaced.
                gatts.put(device.getAddress(), new ConnectGattDevice(device, gatt, callback));
            }
        }
    }

}
