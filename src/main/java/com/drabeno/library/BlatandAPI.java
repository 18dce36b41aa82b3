/*
 * Connects an app to BlatandService through a bound service using Messenger messages, in both
 * directions. onCreate binds the service. onServiceConnected sends a register message carrying the
 * reply Messenger and the engine. After that, each do* request becomes a Message code, and each
 * result code from the service becomes a BlatandAPICallback call in IncomingHandler. Some incoming
 * events send new requests. A scan timeout or a disconnect restarts scanning, a found device may
 * auto-connect, and discovered services may auto-notify. The connection callbacks, the handler and
 * sendMessageToService all share mService and mBound.
 */
package com.drabeno.library;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.drabeno.library.bundle.DoNotifyBundle;
import com.drabeno.library.bundle.DoReadBundle;
import com.drabeno.library.bundle.DoWriteBundle;
import com.drabeno.library.bundle.OnChangedBundle;
import com.drabeno.library.bundle.OnLeScanBundle;
import com.drabeno.library.bundle.OnServicesDiscoveredBundle;
import com.drabeno.library.bundle.OnWriteReadBundle;
import com.drabeno.library.bundle.onReadRemoteRssiBundle;
import com.drabeno.library.callback.BlatandAPICallback;
import com.drabeno.library.config.BleEngine;
import com.drabeno.library.log.BleLog;
import com.drabeno.library.service.BlatandService;
import com.drabeno.library.util.BleUtils;

import java.lang.ref.WeakReference;

public class BlatandAPI {
    private static final String TAG = "BlatandAPI: ";

    // Message codes sent to BlatandService
    private static final int MESSAGE_REGISTER = 1;
    private static final int MESSAGE_UNREGISTER = 2;
    private static final int MESSAGE_CALLBACK_DOSTARTSCAN = 3;
    private static final int MESSAGE_CALLBACK_DOSTARTCONNECT = 5;
    private static final int MESSAGE_CALLBACK_DONOTIFY = 6;
    private static final int MESSAGE_CALLBACK_DOWRITE = 7;
    private static final int MESSAGE_CALLBACK_DOREAD = 8;
    private static final int MESSAGE_TIMER_SCANNER = 9;
    private static final int MESSAGE_CALLBACK_OPENORCLOSE = 10;
    /**
     * Sent both by closeGatt and by the handler itself after a disconnection.
     */
    private static final int BLE_CLOSED_GATT = 11;

    // Message codes received from BlatandService
    private static final int MESSAGE_CALLBACK_DEVICE_SCAN_TIME_OUT = 256;
    private static final int MESSAGE_CALLBACK_DEVICEFOUND = 257;
    private static final int MESSAGE_CALLBACK_SERVICESDISCOVERED = 258;
    private static final int MESSAGE_CALLBACK_ONCHANGED = 259;
    private static final int MESSAGE_CALLBACK_ONCONNECTOFF = 260;
    private static final int MESSAGE_CALLBACK_ONCONNECTON = 261;
    private static final int MESSAGE_CALLBACK_ONWRITEVALUE = 262;
    private static final int MESSAGE_CALLBACK_ONREADVALUE = 263;
    private static final int MESSAGE_CALLBACK_REMOTERSSI = 264;

    // Bundle keys of the received messages
    private static final String MESSAGE_CALLBACK_DEVICEFOUND_KEY = "MESSAGE_CALLBACK_DEVICEFOUND_KEY";
    private static final String MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY = "MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY";
    private static final String MESSAGE_CALLBACK_NOTIFYVALUE_KEY = "MESSAGE_CALLBACK_NOTIFYVALUE_KEY";
    private static final String MESSAGE_CALLBACK_WRITE_KEY = "MESSAGE_CALLBACK_WRITE_KEY";
    private static final String MESSAGE_CALLBACK_READ_KEY = "MESSAGE_CALLBACK_READ_KEY";
    private static final String MESSAGE_CALLBACK_RSSI_KEY = "MESSAGE_CALLBACK_RSSI_KEY";

    private Context context;
    private Intent mServiceIntent;
    /**
     * Null until onServiceConnected, and reset to null on disconnection or a failed send;
     * sendMessageToService checks it, so requests made while it is null are silently dropped.
     */
    Messenger mService;
    /**
     * Wraps IncomingHandler, and is attached as replyTo on the register and unregister messages so
     * the service can send results back.
     */
    Messenger reply;
    /**
     * Set in onCreate and cleared whenever the connection is unbound, so onDestory unbinds at most
     * once per bind.
     */
    private boolean mBound;

    public BlatandAPICallback callback;
    public BleEngine engine;

    public BlatandAPI(Context context, BleEngine engine, BlatandAPICallback callback) {
        this.context = context;
        // The Handler's no-argument constructor ties it to the Looper of the thread that builds
        // this object, so callbacks run on that thread.
        this.reply = new Messenger(new IncomingHandler(context));
        this.callback = callback;
        this.engine = engine;
    }

    public void onCreate() {
        BleLog.e("onCreateonCreate");
        mServiceIntent = new Intent(context, BlatandService.class);
        // Binding is asynchronous, so mService stays null until onServiceConnected runs; a request
        // made right after onCreate returns is dropped.
        context.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    /**
     * Does nothing when the service was never bound or has already been unbound; unregisters only
     * while the service is connected.
     */
    public void onDestory() {
        if (mBound) {
            try {
                Message msg = Message.obtain(null, MESSAGE_UNREGISTER);
                // Unregistering is skipped while not connected, but the finally block below still
                // unbinds.
                if (msg != null && mService != null) {
                    msg.replyTo = reply;
                    mService.send(msg);
                }
            } catch (final Exception e) {
                Log.w(TAG, "Error unregistering with BlatandServie", e);
                mService = null;
            } finally {
                // Runs even when the send throws, so the binding is always released once mBound is
                // true.
                context.unbindService(mConnection);
                mBound = false;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Incoming Handler (incoming Messages from BlatandService)
    // ------------------------------------------------------------------------

    private class IncomingHandler extends Handler {
        /**
         * Holds the context weakly; once it is collected, every incoming message is ignored apart
         * from the super call.
         */
        private final WeakReference<Context> mContext;

        public IncomingHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                switch (msg.what) {
                    case MESSAGE_CALLBACK_DEVICE_SCAN_TIME_OUT:
                        callback.onScanTimeOut();
                        // Scanning restarts right after each timeout, so scanning goes on in a
                        // loop until something else stops it.
                        doStartScan();
                        break;
                    case MESSAGE_CALLBACK_DEVICEFOUND:
                        Bundle deviceData = msg.getData();
                        if (deviceData != null
                                && deviceData
                                .containsKey(MESSAGE_CALLBACK_DEVICEFOUND_KEY)) {
                            OnLeScanBundle info = deviceData
                                    .getParcelable(MESSAGE_CALLBACK_DEVICEFOUND_KEY);
                            // Auto-connect needs both the engine flag and a true return from the
                            // callback; the connect request carries the scanned device's MAC
                            // address as its match string.
                            boolean autoConnect = callback.onDeviceFound(info);
                            if (engine.isAutoConnect() && autoConnect){
                                BleLog.e("BlatandServie-SCANTAG：autoConnect");
                                doStartConnect(info.getDevice().getAddress());
                            }
                        }

                        break;
                    case MESSAGE_CALLBACK_SERVICESDISCOVERED:
                        Bundle servicesData = msg.getData();
                        if (servicesData != null
                                && servicesData
                                .containsKey(MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY)) {
                            // This payload is read with getSerializable, while the device-found
                            // payload above uses getParcelable.
                            OnServicesDiscoveredBundle info = (OnServicesDiscoveredBundle) servicesData
                                    .getSerializable(MESSAGE_CALLBACK_SERVICESDISCOVERED_KEY);
                            BleUtils.printBluetoothInfo(info.getGatt());
                            boolean autoNotify = callback.onServiceDiscover(info.getGatt());
                            // Auto-notify needs three things: the engine flag, a true return from
                            // the callback, and a non-null profile. The raw BluetoothGatt is then
                            // forwarded as the notify request.
                            if (engine.isAutoNotify() && autoNotify){
                                if (engine.getProfile() != null){
                                    doNotify(info.getGatt());
                                }
                            }

                        }
                        break;

                    case MESSAGE_CALLBACK_ONCHANGED:
                        Bundle changedData = msg.getData();
                        if (changedData != null
                                && changedData
                                .containsKey(MESSAGE_CALLBACK_NOTIFYVALUE_KEY)) {
                            OnChangedBundle info = (OnChangedBundle) changedData
                                    .getSerializable(MESSAGE_CALLBACK_NOTIFYVALUE_KEY);
                            callback.onNotifyValue(info);
                        }
                        break;
                    case MESSAGE_CALLBACK_ONCONNECTOFF:
                        callback.onConnectOff();
                        // On disconnection, the GATT close request is queued before the new scan
                        // request.
                        sendMessageToService(BLE_CLOSED_GATT, null);
                        Log.e(TAG, "onConnectOff");
                        doStartScan();
                        break;
                    case MESSAGE_CALLBACK_ONCONNECTON:
                        callback.onConnectOn();
                        break;
                    case MESSAGE_CALLBACK_ONWRITEVALUE:
                        Bundle writeData = msg.getData();
                        if (writeData != null
                                && writeData
                                .containsKey(MESSAGE_CALLBACK_WRITE_KEY)) {
                            OnWriteReadBundle info = (OnWriteReadBundle) writeData
                                    .getSerializable(MESSAGE_CALLBACK_WRITE_KEY);
                            callback.onWriteValue(info);
                        }
                        break;
                    case MESSAGE_CALLBACK_ONREADVALUE:
                        Bundle readData = msg.getData();
                        if (readData != null && readData.containsKey(MESSAGE_CALLBACK_READ_KEY)) {
                            OnWriteReadBundle info = (OnWriteReadBundle) readData.getSerializable(MESSAGE_CALLBACK_READ_KEY);
                            callback.onReadValue(info);
                        }
                        break;
                    case MESSAGE_CALLBACK_REMOTERSSI:
                        Bundle rssiData = msg.getData();
                        if (rssiData != null && rssiData.containsKey(MESSAGE_CALLBACK_RSSI_KEY)) {
                            onReadRemoteRssiBundle info = (onReadRemoteRssiBundle) rssiData.getSerializable(MESSAGE_CALLBACK_RSSI_KEY);
                            callback.onReadRemoteRssi(info);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    // ------------------------------------------------------------------------
    // Connection to BlatandService
    // ------------------------------------------------------------------------
    private ServiceConnection mConnection = new ServiceConnection() {
        // The register message is sent before the optional auto-scan request, so it reaches the
        // service's queue first.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MESSAGE_REGISTER);
                if (msg != null) {
                    msg.replyTo = reply;
                    // The engine travels in msg.obj as a plain object reference rather than in a
                    // Bundle.
                    if (engine != null)
                        msg.obj = engine;
                    mService.send(msg);
                    if (engine.isAutoScan()){
                        if (mService != null){
                            doStartScan();
                        }
                    }
                } else {
                    mService = null;
                }
            } catch (Exception e) {
                // In case the service has crashed before we could even do
                // anything with it...
                Log.w(TAG, "Error connecting to BlatandServie", e);
                mService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only mService; mBound stays true, so onDestory still unbinds.
            mService = null;
        }
    };
    //region =============================================API

    public void doStartScan(){
        // The callback fires before the send, even when the request is then dropped because no
        // service is connected.
        callback.onStartScan();
        sendMessageToService(MESSAGE_CALLBACK_DOSTARTSCAN, null);
    }

    public void doTimeScan(){
        callback.onStartScan();
        sendMessageToService(MESSAGE_TIMER_SCANNER, null);
    }

    public void doTimerScan(){
        // Does nothing unless auto-scan is enabled and the service is connected.
        if (engine.isAutoScan()){
            if (mService != null){
                doTimeScan();
            }
        }
    }



    public void doStartConnect(String matchType) {
        // The string is either a MAC address or a device name: auto-connect passes an address, and
        // BleManager passes whichever its match type selects.
        sendMessageToService(MESSAGE_CALLBACK_DOSTARTCONNECT, matchType);
    }

    public void doNotify(BluetoothGatt gatt) {
        // Both doNotify overloads send the same code; only the type of msg.obj differs.
        sendMessageToService(MESSAGE_CALLBACK_DONOTIFY, gatt);
    }

    public void doNotify(DoNotifyBundle info) {
        sendMessageToService(MESSAGE_CALLBACK_DONOTIFY, info);
    }

    public void doWrite(DoWriteBundle info) {
        sendMessageToService(MESSAGE_CALLBACK_DOWRITE, info);
    }

    public void doRead(DoReadBundle info) {
        sendMessageToService(MESSAGE_CALLBACK_DOREAD, info);
    }

    public void openOrClose(boolean unfold) {
        // The boolean is boxed into msg.obj.
        sendMessageToService(MESSAGE_CALLBACK_OPENORCLOSE, unfold);
    }

    public void closeGatt() {
        sendMessageToService(BLE_CLOSED_GATT, null);
    }

    //endregion
    private void sendMessageToService(int what, Object object) {
        // A null object leaves msg.obj unset. A RemoteException unbinds and clears mService, so
        // every later request is a no-op until onCreate binds again.
        Message msg = Message.obtain(null, what);
        if (msg != null) {
            if (object != null)
                msg.obj = object;
            try {
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
                BleLog.i(TAG + what);
                context.unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }
}
