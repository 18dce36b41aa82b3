/*
 * Runs Bluetooth LE scanning, one GATT connection, characteristic and descriptor reads and writes,
 * notification setup and periodic RSSI polling for clients that bind to it and talk through
 * Messengers. Clients send integer command codes to IncomingHandler, which dispatches them to
 * private methods; results return as callback codes from 0x100 upward, carrying bundles, and are
 * broadcast to every registered client along with each state change. MESSAGE_REGISTER has to come
 * first, because it sets the static engine whose name filter, profile UUIDs and RSSI flag the scan
 * and GATT callbacks read. The usual order is register, scan, device found, connect, connected,
 * services discovered, then a notify request, after which writes and reads run against
 * mBluetoothGatt. Shared state is mState, mDevices (filled by the scan and looked up by connect)
 * and mBluetoothGatt (set by connect and used by read, write and RSSI).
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
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The service is also its own scan callback, so the same instance is passed to startLeScan and to
 * stopLeScan; the scan cannot be stopped with any other object.
 */
public class BlatandServie extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "BlatandServie\uff1a";
    /**
     * @Description: 扫描日志TAG
     */
    public final static String SCANTAG = "SCANTAG" + "\uff1a";
    /**
     * Scan window of 5 * 1000 = 5000 ms, after which the runnable posted in startScan ends a scan
     * that is still running.
     */
    private final static long DEFALUT_SCAN_PERIOD = 5 * 1000L;
    /**
     * @Description: 注册引擎
     */
    public final static int MESSAGE_REGISTER = 1;
    /**
     * @Description: 注销引擎
     */
    public final static int MESSAGE_UNREGISTER = 2;
    /**
     * @Description: 开始扫描
     */
    public final static int MESSAGE_START_SCAN = 3;
    /**
     * @Description: 蓝牙状态改变
     */
    public final static int MESSAGE_STATE_CHANGED =4;
    /**
     * @Description: 设备连接
     */
    public final static int MESSAGE_DEVICE_CONNECT =5;
    /**
     * @Description: 设备通知
     */
    public final static int MESSAGE_DEVICE_NOTIFY =6;
    /**
     * @Description: 设备写
     */
    public final static int MESSAGE_DEVICE_WRITE =7;
    /**
     * @Description: 设备读
     */
    public final static int MESSAGE_DEVICE_READ =8;
    /**
     * @Description: 设备定时扫描
     */
    public final static int MESSAGE_TIME_SCAN =9;
    /**
     * @Description: 打开/关闭 蓝牙
     */
    public final static int MESSAGE_BLUETOOTH_OPRNCLOSE =10;
    //------------------------------------------------
    //callback
    /**
     * @Description: 扫描超时
     */
    public final static int MESSAGE_CALLBACK_ONSCANTIMEOUT = 0x100;
    /**
     * @Description: 发现设备
     */
    public final static int MESSAGE_CALLBACK_DEVICEFOUND =MESSAGE_CALLBACK_ONSCANTIMEOUT+1;
    /**
     * @Description: 服务发现
     */
    public final static int MESSAGE_CALLBACK_SERVICESDISCOVERED =MESSAGE_CALLBACK_ONSCANTIMEOUT+2;
    /**
     * @Description: 值通知
     */
    public final static int MESSAGE_CALLBACK_NOTIFYVALUE =MESSAGE_CALLBACK_ONSCANTIMEOUT+3;
    /**
     * @Description: 关闭连接
     */
    public final static int MESSAGE_CALLBACK_CONNECT_OFF =MESSAGE_CALLBACK_ONSCANTIMEOUT+4;
    /**
     * @Description: 开启连接
     */
    public final static int MESSAGE_CALLBACK_CONNECT_ON =MESSAGE_CALLBACK_ONSCANTIMEOUT+5;
    /**
     * @Description: 设备写数据
     */
    public final static int MESSAGE_CALLBACK_WRITE =MESSAGE_CALLBACK_ONSCANTIMEOUT+6;
    /**
     * @Description: 设备读数据
     */
    public final static int MESSAGE_CALLBACK_READ =MESSAGE_CALLBACK_ONSCANTIMEOUT+7;
    /**
     * @Description: 设备RSSI通知
     */
    public final static int MESSAGE_CALLBACK_RSSI =MESSAGE_CALLBACK_ONSCANTIMEOUT+8;

    //----------------------------
    public final static String MESSAGE_CALLBACK_DEVICEFOUND_KEY ="MESSAGE_CALLBACK_DEVICEFOUND_KEY";
    /**
     * Outbound messages carry their payload under these keys; a found device is a Parcelable and
     * the other payloads are Serializables. The services-discovered payload holds the gatt that a
     * client passes back as obj of MESSAGE_DEVICE_NOTIFY.
     */
    public final static String MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY =  "MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY";
    public final static String MESSAGE_CALLBACK_NOTIFYVALUE_KEY =  "MESSAGE_CALLBACK_NOTIFYVALUE_KEY";
    public final static String MESSAGE_CALLBACK_WRITE_KEY  =  "MESSAGE_CALLBACK_WRITE_KEY";
    /**
     * Characteristic reads and descriptor reads both use this key and MESSAGE_CALLBACK_READ;
     * clients tell them apart by the attribute stored in OnWriteReadBundle. Writes share
     * MESSAGE_CALLBACK_WRITE_KEY the same way.
     */
    public final static String MESSAGE_CALLBACK_READ_KEY  =  "MESSAGE_CALLBACK_READ_KEY";
    public final static String MESSAGE_CALLBACK_RSSI_KEY  =  "MESSAGE_CALLBACK_RSSI_KEY";

    /**
     * @Description: 他的客户
     */
    private final List<Messenger> mClients = Collections.synchronizedList(new LinkedList<Messenger>());
    /**
     * @Description: 扫描的设备列表
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * Keyed by device address; only ConnectGattDevice.connect puts entries here.
     */
    private final HashMap<String, ConnectGattDevice> gatts = new HashMap<>();

    /**
     * @Description: 蓝牙的状态
     */
    private BLEState mState = BLEState.UNKNOWN;
    /**
     * Obtained lazily by doUnfold or startScan, so it stays null until one of them runs.
     */
    private BluetoothAdapter mBluetooth = null;
    /**
     * The single active connection; establishConnect replaces it, and doRead, doWrite and doRSSI
     * all act on whatever it holds at that moment.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Static, so every binding shares it and each later MESSAGE_REGISTER overwrites it. It is null
     * until the first registration, and onScan and onConnectionStateChange dereference it without
     * a check.
     */
    private static BleEngine engine;
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();
    private static boolean sIsWriting = false;
    /**
     * Created in onBind, which runs on the main thread, so every command runs there one at a time
     * in arrival order, while GATT callbacks and the RSSI timer run on other threads.
     */
    private static class IncomingHandler  extends Handler {
        // Keep weak reference to outer class so object does not get
        // leaked by always strong referenced message pump.
        private final WeakReference<BlatandServie> weakService;

        IncomingHandler(BlatandServie service) {
            weakService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the service has been collected, incoming commands are dropped without any
            // reply.
            BlatandServie service = weakService.get();
            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_REGISTER:
                           // obj must be a BleEngine, or the cast throws before the client is
                           // added.
                           engine = (BleEngine) msg.obj;
                        // replyTo receives every callback and state broadcast. The list accepts
                        // duplicates, so a client that registers twice gets each message twice.
                        service.mClients.add(msg.replyTo);
                        BleLog.i(TAG+"MESSAGE_REGISTER"+"\uff1aengine="+engine.toString());
                        break;

                    case MESSAGE_UNREGISTER:
                        // Removes one occurrence of the Messenger; with no active connection,
                        // nothing else happens.
                        service.mClients.remove(msg.replyTo);
                        if(service.mState==BLEState.CONNECTED){
                            if(service.mBluetoothGatt!=null) {
                                BleControll.closeBluetoothGatt(service.mBluetoothGatt);
                                service.doCancelTimeRSSI();
                            }
                        }
                        BleLog.i(TAG+"MESSAGE_UNREGISTER");
                        break;
                    case MESSAGE_START_SCAN:
                        service.startScan();
                        BleLog.i(TAG+"MESSAGE_START_SCAN");
                        break;
                    // The inbound code is only logged; the same value is used outbound by
                    // getStateMessage for state broadcasts.
                    case MESSAGE_STATE_CHANGED:
                        BleLog.i(TAG+"MESSAGE_STATE_CHANGED");
                        break;
                    case MESSAGE_DEVICE_CONNECT:
                        // obj is the key into mDevices, which onScan fills by device address.
                        service.establishConnect((String)msg.obj);
                        BleLog.i(TAG+"MESSAGE_DEVICE_CONNECT");
                        BleLog.e(SCANTAG+"MESSAGE_DEVICE_CONNECT");
                        break;
                    case MESSAGE_DEVICE_NOTIFY:
                        // obj must be the connected BluetoothGatt, typically taken from the
                        // services-discovered callback, because notifications can only be enabled
                        // after service discovery.
                        // A characteristic or descriptor the device lacks throws; it is caught so
                        // it does not reach the looper, as for writes and reads.
                        try {
                            service.notifyValue((BluetoothGatt)msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BleLog.i(TAG+"MESSAGE_DEVICE_NOTIFY");
                        break;
                    case MESSAGE_DEVICE_WRITE:
                        try {
                            // A missing characteristic or descriptor throws inside doWrite; the
                            // catch keeps it from reaching the main looper.
                            service.doWrite((DoWriteBundle)msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BleLog.i(TAG+"MESSAGE_DEVICE_WRITE");
                        break;
                    case MESSAGE_DEVICE_READ:
                        try {
                            // The value is not returned here; it arrives later through
                            // onCharacteristicRead or onDescriptorRead as MESSAGE_CALLBACK_READ.
                            service.doRead((DoReadBundle)msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MESSAGE_TIME_SCAN:
                        service.timeScan();
                        break;
                    case MESSAGE_BLUETOOTH_OPRNCLOSE:
                       // obj must be a Boolean; a null obj throws while doUnfold unboxes it, and
                       // nothing here catches that.
                       service.doUnfold((Boolean) msg.obj);
                        break;
                    default:
                        super.handleMessage(msg);
                }

            }

        }
    }

    /**
     * true opens the adapter only when shouldOpenBluetooth allows it; false closes it unless
     * isCloseBluetooth reports it is already closed.
     */
    private void doUnfold(Boolean unfold){
        if(mBluetooth==null)mBluetooth=BleControll.getBluetoothAdapter(this);
        if(unfold) {
            if(BleControll.shouldOpenBluetooth(mBluetooth))
            BleControll.openBluetooth(mBluetooth);
        }else{
            if(!BleControll.isCloseBluetooth(mBluetooth))
            BleControll.closeBluetooth(mBluetooth);
        }
    }
    /**
     * Called from the RSSITimer thread every 500 ms; each call only queues a request, and the
     * reading comes back through onReadRemoteRssi.
     */
    private void doRSSI(){
        // The handle is read once, as the main thread may clear it meanwhile.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            BleLog.i(TAG+"doRSSI-readRemoteRssi");
            gatt.readRemoteRssi();

        }

    }
    /**
     * Periodic rescans are skipped while connected; in any other state, including SCANNING, the
     * scan restarts and clears the found list.
     */
    private void timeScan(){
        BleLog.i(TAG+"timeScan-mState="+mState);
        if(mState==BLEState.CONNECTED)return;
        BleLog.i(TAG+"MESSAGE_TIME_SCAN");
        startScan();
    }
    /**
     * Reads from the current connection. A service missing from the device is silently ignored,
     * and the DESCRIPTOR attribute picks a descriptor read, while any other attribute reads the
     * characteristic itself.
     */
    private void doRead(DoReadBundle info){
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(info.getUUID_SERVICE());
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(info.getUUID_CHARACTERISTIC());
                if(info.getWriteReadAttribute()== BleConfig.WriteReadAttribute.DESCRIPTOR){
                    // A characteristic the service lacks is null here and throws; the handler
                    // catches it.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(info.getUUID_DESCRIPTOR());
                    boolean b2 = mBluetoothGatt.readDescriptor(descriptor);
                    BleLog.i(TAG+"readDescriptor-b2="+b2);
                }else {
                    // The boolean only says whether the request was queued; the data comes in the
                    // read callback.
                    boolean b2 = mBluetoothGatt.readCharacteristic(characteristic);
                    BleLog.i(TAG+"readCharacteristic-b2="+b2);
                }

            }

        }
    }
    /**
     * Mirrors doRead: the value is first stored on the local characteristic or descriptor object,
     * and then the write request sends that stored value to the device.
     */
    private void doWrite(DoWriteBundle info){
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(info.getUUID_SERVICE());
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(info.getUUID_CHARACTERISTIC());
                if(info.getWriteReadAttribute()==BleConfig.WriteReadAttribute.DESCRIPTOR){
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(info.getUUID_DESCRIPTOR());
                    descriptor.setValue(info.getValue());
                    boolean b2 = mBluetoothGatt.writeDescriptor(descriptor);
                    BleLog.i(TAG+"writeDescriptor-b2="+b2);
                }else {
                    characteristic.setValue(info.getValue());
                    boolean b2 = mBluetoothGatt.writeCharacteristic(characteristic);
                    BleLog.i(TAG+"writeCharacteristic-b2="+b2);
                }

            }

        }
    }
    /**
     * Needs the engine's profile for the main service, notify characteristic and notify descriptor
     * UUIDs; without a registered engine or a matching service it does nothing.
     */
    private void notifyValue(BluetoothGatt gatt) {
        if (gatt != null) {
            if(engine!=null){
                BluetoothGattService service = BleControll.getService(gatt, engine.getProfile().getMainService());
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = BleControll.getCharacteristic(service, engine.getProfile().getNotifyCharacteristic());
                    // Enabling notification locally and writing the descriptor are both needed:
                    // the first lets Android deliver onCharacteristicChanged, and the second asks
                    // the device to start sending.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = BleControll.getDescriptor(characteristic, engine.getProfile().getNotifyDescriptor());
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // This write completes in onDescriptorWrite, so clients also get a
                    // MESSAGE_CALLBACK_WRITE for the notification setup.
                    boolean b1 = gatt.writeDescriptor(descriptor);
                    BleLog.i(TAG+"writeDescriptor="+b1);

                }
            }
        }

    }

    /**
     * Only one GATT connection is kept: an existing one is torn down and replaced before
     * connecting to the new device, with its RSSI timer, as a closed GATT gives no disconnect
     * callback. The scan stops here, since the scan timeout does nothing once connected.
     */
    private void establishConnect(String establishName){
        // A name absent from mDevices, for example before any scan or after a rescan cleared the
        // map, leaves the connection unchanged.
        BluetoothDevice device = mDevices.get(establishName);
        BleLog.e(SCANTAG+"device="+device);
        if(device!=null){
            stopScanImmediately();
            if(mBluetoothGatt!=null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
                doCancelTimeRSSI();
            }
            // autoConnect false makes a direct connection attempt; the outcome arrives in
            // mGattCallback.onConnectionStateChange.
            mBluetoothGatt=  device.connectGatt(this, false, mGattCallback);
            BleLog.e(SCANTAG+"first-gatt="+mBluetoothGatt.toString());
            BleLog.e(SCANTAG+"device.connectGatt");
        }
    }
    private void stopScanImmediately() {
        // Reached only after startScan has filled mDevices, and startScan also sets mBluetooth, so
        // the adapter is non-null here.
        mBluetooth.stopLeScan(this);
    }

    /**
     * Each call starts a fresh scan window: the found list is emptied, so devices seen earlier are
     * reported again, and SCANNING is broadcast before the adapter is checked.
     */
    private void startScan() {
        BleLog.i(TAG+""+mState);
        mDevices.clear();
        setState(BLEState.SCANNING);
        if(mBluetooth==null)mBluetooth=BleControll.getBluetoothAdapter(this);
        //开启蓝牙
        if(BleControll.shouldOpenBluetooth(mBluetooth))
            BleControll.openBluetooth(mBluetooth);
        //否则扫描
        if (mBluetooth != null && mBluetooth.isEnabled()) {
            WeakHandler handler = new WeakHandler();
            // The timeout is posted before startLeScan, so each started scan gets its own 5000 ms
            // stop.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // If a connection has moved the state on, for example to CONNECTED, the
                    // timeout neither stops anything nor reports a timeout.
                    if (mState == BLEState.SCANNING) {
                        BleLog.e(SCANTAG+"stopLeScan");
                        mBluetooth.stopLeScan(BlatandServie.this);
                        setState(BLEState.IDLE);
                        sendCallbackMessage(MESSAGE_CALLBACK_ONSCANTIMEOUT,null);
                     }
                }
            }, DEFALUT_SCAN_PERIOD);
            mBluetooth.startLeScan(this);
        } else {
            // SCANNING was already broadcast, so clients see SCANNING and then BLUETOOTH_OFF.
            setState(BLEState.BLUETOOTH_OFF);
        }

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
       // Each bind gets a new handler and Messenger, but all of them act on the same service
       // fields and the static engine.
       return new Messenger(new IncomingHandler(this)).getBinder();
    }
    /**
     * 更新状态并发送信息
     * @param newState
     */
    private void setState(BLEState newState) {
        // Broadcasts only on a real change: SCANNING to SCANNING sends nothing, while IDLE to
        // SCANNING sends one MESSAGE_STATE_CHANGED.
        if (mState != newState) {
            mState = newState;
            Message message = getStateMessage();
            if (message != null) {
                sendMessage(message);
            }
        }
    }
    /**
     * 获取状态信息
     * @return
     */
    private Message getStateMessage() {
        Message message = Message.obtain(null, MESSAGE_STATE_CHANGED);
        if (message != null) {
            // Clients receive the enum ordinal, not the name, so reordering BLEState constants
            // changes the number each state is sent as.
            message.arg1 = mState.ordinal();
        }
        return message;
    }

    /**
     * 发送信息给所有客户端
     * @param message
     */
    private void sendMessage(Message message) {
        // A synchronizedList still needs a lock held by hand while iterating, so that registration
        // on another thread cannot change it mid-loop.
        synchronized (mClients) {
            // Walking backwards lets dead clients be removed without skipping any: with [A, B, C]
            // and B gone, i=2 sends to C, i=1 fails and removes B, and i=0 sends to A.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                Messenger messenger = mClients.get(i);
                if (!sendMessage(messenger, message)) {
                    mClients.remove(messenger);
                }
            }
        }
    }

    /**
     * 发送信息给客户端
     * @param msg
     */
    private boolean sendMessage(Messenger messenger, Message msg) {
        // Returns false only on RemoteException, which makes the caller drop that client.
        try {
            // A message can be queued only once, so each client gets its own copy.
            messenger.send(Message.obtain(msg));
            return true;
        } catch (RemoteException e) {
           BleLog.i(TAG+"Lost connection to client", e);
            return false;
        }
    }

    /**
     * 获取蓝牙适配器
     */
    public BluetoothAdapter getBluetooth(){
        // Null until doUnfold or startScan has fetched the adapter.
        if(mBluetooth!=null){
            return mBluetooth;
        }else {
            return null;
        }
    }
    public BluetoothGatt getBluetoothGatt(){
        if(mBluetoothGatt!=null){
            return mBluetoothGatt;
        }else {
            return null;
        }
    }

    /**
     * callBack消息发送
     * @param what
     * @param bundle
     */
    private void sendCallbackMessage(int what, Bundle bundle) {
        // Timeout and connect on/off messages pass a null bundle and carry no data.
        Message message = Message.obtain(null,what);
        if (message != null &&bundle!=null) {
            message.setData(bundle);
        }
        sendMessage(message);
    }
    private Bundle getBundle(){
        // A new Bundle on each call keeps one callback's payload out of another's message.
        return new Bundle();
    }
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Android calls this for every advertisement received while the scan runs, so the same
        // device can arrive many times.
        BleLog.e(SCANTAG+device.getName()+"/"+device);
        onScan(device, rssi, scanRecord);
    }
    private void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Skips null devices, devices already reported in this scan and devices with no name;
        // containsValue looks through every found device on each advertisement.
        if (device != null&& !mDevices.containsValue(device)&&null!=device.getName()){
           // Substring match on the registered engine's name: a filter of "ABC" accepts "ABC-01".
           // This throws if no engine has been registered.
           if(device.getName().contains(engine.getBluetoothName())){
               BleLog.e(SCANTAG+device.getName());
               // Stored under the address, which is the key MESSAGE_DEVICE_CONNECT must supply.
               mDevices.put(device.getAddress(), device);
               Bundle bundle =getBundle();
               if(bundle!=null){
                   OnLeScanBundle  OnLeScanBundle=new OnLeScanBundle(device, rssi, scanRecord,device.getName(),device.getAddress());
                   bundle.putParcelable(MESSAGE_CALLBACK_DEVICEFOUND_KEY,OnLeScanBundle);
               }
               // The bundle is never null here, so each match sends exactly one
               // MESSAGE_CALLBACK_DEVICEFOUND.
               sendCallbackMessage(MESSAGE_CALLBACK_DEVICEFOUND,bundle);
               BleLog.i(TAG+"Added " + device.getName() + ": " + device.getAddress());
           }
        }
    }
    /**
     * 蓝牙GATT回调
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * 连接状态改变回调
         * @param status 成功（0）/失败（其他）
         * @param newState 已连接时开始发现服务，其他状态均按断开处理
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Android runs these callbacks on a binder thread, not on the handler's thread, so
            // they post to clients and never block.
            super.onConnectionStateChange(gatt, status, newState);
            BleLog.i(TAG+"onConnectionStateChange/gatt="+gatt+"/status="+status+"/newState="+newState);

            // Any state other than connected, including a failed connect, is reported as
            // CONNECT_OFF and IDLE; the status value is only logged.
            if(newState!=BluetoothProfile.STATE_CONNECTED){
                sendCallbackMessage(MESSAGE_CALLBACK_CONNECT_OFF,null);
                setState(BLEState.IDLE);
                // The timer is cancelled only when the engine asks for RSSI polling, matching
                // where it was started.
                if(engine.isRSSINotify()){
                    doCancelTimeRSSI();
                }

            }else{
                sendCallbackMessage(MESSAGE_CALLBACK_CONNECT_ON,null);
                setState(BLEState.CONNECTED);
                // Discovery is started on every new connection; the result goes to
                // onServicesDiscovered, which is the point where a client may request
                // notifications.
                gatt.discoverServices();
                if(engine.isRSSINotify()){
                    doTimeRSSI();
                }
            }

        }

        /**
         * 服务发现
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BleLog.i(TAG+"----------------------------onServicesDiscovered/gatt="+gatt+"/status="+status);
            // A failed discovery sends nothing, so clients wait with no services-discovered
            // message.
            if(status== BluetoothGatt.GATT_SUCCESS){
                    OnServicesDiscoveredBundle  info=new OnServicesDiscoveredBundle(gatt,status);
                   Bundle bundle= getBundle();
                   bundle.putSerializable(MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY,info);
                   sendCallbackMessage(MESSAGE_CALLBACK_SERVICESDISCOVERED,bundle);
            }


        }

        /**
         * 读取Characteristic 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BleLog.i(TAG+"onCharacteristicRead/gatt="+gatt+"/characteristic="+characteristic.getValue()+"/status="+(status== BluetoothGatt.GATT_SUCCESS));
            Log.e(TAG, "onCharRead "+gatt.getDevice().getName()+" write "+characteristic.getUuid().toString()+" -> "+ BleUtils.bytesToHexString(characteristic.getValue()));
            boolean isSuccess=false;
            // Success means GATT_SUCCESS (0); any other status is passed on as a failure together
            // with the raw status.
            if(status== BluetoothGatt.GATT_SUCCESS){isSuccess=true;}else {isSuccess=false;}
            Bundle bundle=getBundle();
            // The descriptor slot is null and the attribute is CHARACTERISTIC, so clients can tell
            // this read from a descriptor read under the same key.
            OnWriteReadBundle info=new OnWriteReadBundle(gatt,characteristic,null,status, BleConfig.WriteReadAttribute.CHARACTERISTIC,
                    characteristic.getValue(),isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_READ_KEY,info);
            sendCallbackMessage(BlatandServie.MESSAGE_CALLBACK_READ,bundle);

        }

        /**
         * 写Characteristic 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleLog.i(TAG+"onCharacteristicWrite/gatt="+gatt+"/characteristic="+characteristic.getValue()+"/status="+status);
            Log.e(TAG, "onCharWrite "+gatt.getDevice().getName()+" write "+characteristic.getUuid().toString()+" -> "+ BleUtils.bytesToHexString(characteristic.getValue()));
            boolean isSuccess=false;
            if(status== BluetoothGatt.GATT_SUCCESS){isSuccess=true;}else {isSuccess=false;}
            Bundle bundle=getBundle();
            OnWriteReadBundle info=new OnWriteReadBundle(gatt,characteristic,null,status, BleConfig.WriteReadAttribute.CHARACTERISTIC,
                    characteristic.getValue(),isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_WRITE_KEY,info);
            sendCallbackMessage(BlatandServie.MESSAGE_CALLBACK_WRITE,bundle);
        }

        /**
         * monitor characteristics changes values
         * 特性值改变触发
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BleLog.i(TAG+"onCharacteristicChanged/gatt="+gatt+"/characteristic="+characteristic);
            Log.e(TAG, "onCharChange "+gatt.getDevice().getName()+" write "+characteristic.getUuid().toString()+" -> "+ BleUtils.bytesToHexString(characteristic.getValue()));
            Bundle bundle=getBundle();
            // The notified value is sent as a hex string built by BleUtils.bytesToHexString, not
            // as raw bytes.
            OnChangedBundle  OnChangedBundle=new OnChangedBundle(gatt,characteristic, BleUtils.bytesToHexString(characteristic.getValue()));
            bundle.putSerializable(MESSAGE_CALLBACK_NOTIFYVALUE_KEY,OnChangedBundle);
            sendCallbackMessage(MESSAGE_CALLBACK_NOTIFYVALUE,bundle);
        }
        /**
         * 读取Descriptor 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            BleLog.i(TAG+"onDescriptorRead/gatt="+gatt+"/descriptor="+descriptor.getValue()+"/status"+status);
            boolean isSuccess=false;
            if(status== BluetoothGatt.GATT_SUCCESS){isSuccess=true;}else {isSuccess=false;}
            Bundle bundle=getBundle();
            OnWriteReadBundle info=new OnWriteReadBundle(gatt,null,descriptor,status, BleConfig.WriteReadAttribute.DESCRIPTOR,
                    descriptor.getValue(),isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_READ_KEY,info);
            // Uses the same READ code and key as characteristic reads; the DESCRIPTOR attribute
            // and null characteristic set it apart.
            sendCallbackMessage(BlatandServie.MESSAGE_CALLBACK_READ,bundle);
        }

        /**
         * 写Descriptor 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleLog.i(TAG+"onDescriptorWrite/gatt="+gatt+"/descriptor="+descriptor.getValue()+"/status"+status);
            boolean isSuccess=false;
            if(status== BluetoothGatt.GATT_SUCCESS){isSuccess=true;}else {isSuccess=false;}
            Bundle bundle=getBundle();
            OnWriteReadBundle info=new OnWriteReadBundle(gatt,null,descriptor,status, BleConfig.WriteReadAttribute.DESCRIPTOR,
                    descriptor.getValue(),isSuccess);
            bundle.putSerializable(MESSAGE_CALLBACK_WRITE_KEY,info);
            // Also fires for the notification-enable write from notifyValue.
            sendCallbackMessage(BlatandServie.MESSAGE_CALLBACK_WRITE,bundle);
        }

        /**
         * Reliable 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Only logged; clients get no message for reliable writes.
            super.onReliableWriteCompleted(gatt, status);
            BleLog.i(TAG+"onReliableWriteCompleted/gatt="+gatt+"/status="+status);
        }

        /**
         * Get BLE RSSI 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            BleLog.i(TAG+"onReadRemoteRssi/gatt="+gatt+"/rssi="+rssi+"/status"+status);
            Bundle bundle=getBundle();
            onReadRemoteRssiBundle info=new onReadRemoteRssiBundle(gatt,rssi,status);
            bundle.putSerializable(MESSAGE_CALLBACK_RSSI_KEY,info);
            // Every reading is forwarded, so with polling on, clients get about two RSSI messages
            // a second.
            sendCallbackMessage(BlatandServie.MESSAGE_CALLBACK_RSSI,bundle);
        }

        /**
         * Set MTU 监听器
         * @param status 成功（0）/失败（其他）
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only logged; clients are not told about MTU changes.
            super.onMtuChanged(gatt, mtu, status);
            BleLog.i(TAG+"onMtuChanged/gatt="+gatt+"/mtu="+mtu+"/status"+status);
        }
    };

    /**
     * Started on connect and cancelled on disconnect, unregister or reconnect when RSSI polling is
     * enabled.
     */
    Timer RSSITimer;
    private void doTimeRSSI(){
        TimerTask timerTask=new TimerTask() {
            @Override
            public void run() {
                doRSSI();
            }
        };
        RSSITimer=new Timer();
        // The first poll runs 500 ms after connecting, then every 500 ms on the timer's own
        // thread.
        RSSITimer.schedule(timerTask,500,500);
    }
    private void doCancelTimeRSSI(){
    // A cancelled Timer cannot be scheduled again, which is why doTimeRSSI creates a new one each
    // time.
    if(RSSITimer!=null)
    RSSITimer.cancel();
    }



    /**
     * Holds a device, its gatt and the callback for that gatt, as an entry for the gatts map.
     */
    class ConnectGattDevice{
        private BluetoothDevice device;
        private BluetoothGatt gatt;
        private BluetoothGattCallback callback;
        public  ConnectGattDevice(BluetoothDevice device,BluetoothGatt gatt,BluetoothGattCallback callback){
            this.device=device;
            this.gatt=gatt;
            this.callback=callback;
        }
        public  ConnectGattDevice(){ }
        @Override
        public String toString() {
            return "BluetoothContainer [gatt=" + gatt
                    + ";device=" + device+ ";callback"+callback + "]";
        }

        public BluetoothGatt getGatt() {
            return  gatt;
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
        /**
         * Closes and drops any gatt this holder had, connects again with its own callback, and
         * records a new holder for the device address in gatts, replacing an earlier entry.
         */
        private void connect() {
            if(device!=null){
                if(gatt!=null) {
                    gatt.close();
                    gatt.disconnect();
                    gatt = null;
                }
                gatt=  device.connectGatt(BlatandServie.this, false, callback);
                gatts.put(device.getAddress(),new ConnectGattDevice(device,gatt,callback));
            }
        }
    }
    public BLEState getState(){
        // Returns the last state set through setState, starting as UNKNOWN.
        return mState;
    }
}
