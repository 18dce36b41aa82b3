/*
 * A process-wide singleton that wraps one BlatandAPI. It turns app-level requests into BlatandAPI
 * messages. init builds a BleEngine from the BleConfig once. onCreate then builds and binds a
 * BlatandAPI with the caller's callback. The connect and send methods pick a MAC or name, or a
 * service, characteristic and descriptor UUID, from the engine, or take one from the caller. The
 * calls must follow the order init, onCreate, then requests: engine and blatandAPI are null before
 * these steps.
 */
package com.drabeno.library;

import android.content.Context;

import com.drabeno.library.bundle.DoNotifyBundle;
import com.drabeno.library.bundle.DoReadBundle;
import com.drabeno.library.bundle.DoWriteBundle;
import com.drabeno.library.callback.BlatandAPICallback;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.config.BleConfig.WriteReadAttribute;
import com.drabeno.library.config.BleEngine;
import com.drabeno.library.exception.BugContext;
import com.drabeno.library.log.BleLog;
import com.drabeno.library.util.BleUtils;

public class BleManager {
    private static final String TAG = "BleManager：";

    /**
     * Double-checked locking relies on volatile, so that no thread sees a partly built instance.
     */
    private static volatile BleManager instance = null;

    private BlatandAPI blatandAPI;

    private BleConfig configuration;
    private BleEngine engine;

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    protected BleManager() {
    }

    /**
     * Initializes Blatand framework with {@linkplain BleConfig configuration}.
     *
     * @param configuration {@linkplain BleConfig DrabeNo configuration}
     * @throws IllegalArgumentException if <b>configuration</b> parameter is null
     */
    public synchronized void init(BleConfig configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException(BugContext.EXCEPTION_INIT_CONFIG_WITH_NULL);
        }
        // A second init is logged and ignored; the first configuration and engine stay in place
        // even when the new config differs.
        if (this.configuration == null) {
            BleLog.i(TAG + BugContext.LOG_INIT_CONFIG);
            engine = new BleEngine(configuration);
            this.configuration = configuration;
        } else {
            BleLog.i(TAG + BugContext.LOG_WARNING_RE_INIT_CONFIG);
        }
    }

    /**
     * init() must be called first, or engine is null. Each call creates a new BlatandAPI and bind,
     * with its own callback.
     */
    public void onCreate(Context context, BlatandAPICallback callback) {
        if (engine == null)
            throw new NullPointerException(BugContext.EXCEPTION_FORGOT_INIT_INAPPLICATION);
        blatandAPI = new BlatandAPI(context, engine, callback);
        blatandAPI.onCreate();
    }

    public void onDestory() {
        // Queues the GATT close while the service is still bound, then unregisters and unbinds.
        blatandAPI.closeGatt();
        blatandAPI.onDestory();
    }

    public boolean isInited() {
        return configuration != null;
    }

    /**
     * Stops Blatand framework by dropping its configuration and engine.
     * Every {@link #init(BleConfig) init(...)} call must be compensate with
     * {@link #destroy()} call.
     */
    public void destroy() {
        if (configuration != null)
            BleLog.i(TAG + BugContext.LOG_DESTROY);
        // Only the configuration and engine are cleared; after this, onCreate throws until init
        // runs again, and an existing BlatandAPI keeps its old engine.
        engine = null;
        configuration = null;
    }

    public void startScan() {
        blatandAPI.doStartScan();
    }

    public void startTimerScan(){
        blatandAPI.doTimerScan();
    }

    public void startConnect() {
        // Connects only when the match type is MAC or NAME and the matching configured value is
        // non-null; NONE or a null value sends nothing.
        if (engine.getMatchType() == BleConfig.MatchType.MAC) {
            if (engine.getBluetoothMac() != null) {
                blatandAPI.doStartConnect(engine.getBluetoothMac());
            }
        } else if (engine.getMatchType() == BleConfig.MatchType.NAME) {
            if (engine.getBluetoothName() != null) {
                blatandAPI.doStartConnect(engine.getBluetoothName());
            }
        }
    }

    public void startConnect(String matchName) {
        // The argument is used only under MatchType.NONE; with MAC configured, startConnect("x")
        // connects to the configured MAC and ignores "x".
        if (engine.getMatchType() == BleConfig.MatchType.NONE) {
            blatandAPI.doStartConnect(matchName);
        } else {
            startConnect();
        }
    }

    public void notifyBluetooth(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, WriteReadAttribute writeReadAttribute) {
        DoNotifyBundle doNotifyBundle = new DoNotifyBundle(UUID_SERVICE, UUID_CHARACTERISTIC, UUID_DESCRIPTOR, writeReadAttribute);
        blatandAPI.doNotify(doNotifyBundle);
    }


    public void read(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, WriteReadAttribute writeReadAttribute) {
        DoReadBundle doReadBundle = new DoReadBundle(UUID_SERVICE, UUID_CHARACTERISTIC
                , UUID_DESCRIPTOR, writeReadAttribute);
        blatandAPI.doRead(doReadBundle);
    }

    /**
     * 调用该函数进行发送数据。
     * 建议对照蓝牙标准协议，查看传递的UUID是什么模型。
     *
     * @param value byte[]类型的指令，以后用户最好将其用结构体封装进行通信。
     */
    public void send(byte[] value) {
        // Writes only when UUIDs are configured and the profile has a non-empty write
        // characteristic. An empty write descriptor gives a characteristic write with a null
        // descriptor; otherwise the write targets the descriptor.
        if (engine.isConfigUUID()) {
            if (BleUtils.isNull(engine.getProfile()))
                return;
            if (BleUtils.isEmpty(engine.getProfile().getWriteCharacteristic())) {
                return;
            }
            if (BleUtils.isEmpty(engine.getProfile().getWriteDescriptor())) {
                send(engine.getProfile().getMainService(), engine.getProfile().getWriteCharacteristic(), null, value, WriteReadAttribute.CHARACTERISTIC);
            } else {
                send(engine.getProfile().getMainService(), engine.getProfile().getWriteCharacteristic()
                        , engine.getProfile().getWriteDescriptor(), value, WriteReadAttribute.DESCRIPTOR);
            }
        }
    }

    /**
     * 调用该函数进行发送数据。
     * 建议对照蓝牙标准协议，查看传递的UUID是什么模型。
     *
     * @param value byte[]类型的指令，以后用户最好将其用结构体封装进行通信。
     */
    public void send(byte[] value,WriteReadAttribute writeReadAttribute) {
        if (engine.isConfigUUID()) {
            if (BleUtils.isNull(engine.getProfile()))
                return;
            if (BleUtils.isEmpty(engine.getProfile().getWriteCharacteristic())) {
                return;
            }
            // Any value other than CHARACTERISTIC, null included, takes the descriptor path with
            // the profile's write descriptor, whether or not it is set.
            if (writeReadAttribute == WriteReadAttribute.CHARACTERISTIC){
                send(engine.getProfile().getMainService(), engine.getProfile().getWriteCharacteristic(), null, value, WriteReadAttribute.CHARACTERISTIC);
            }else{
                send(engine.getProfile().getMainService(), engine.getProfile().getWriteCharacteristic()
                        , engine.getProfile().getWriteDescriptor(), value, WriteReadAttribute.DESCRIPTOR);
            }
        }
    }

    /**
     * 向app开发者开放的接口函数，如果开发者更好的了解UUID他就可以调用这个函数。
     * 如果开发者不了解，只需要调用未配置UUID的函数
     *
     * @param UUID_SERVICE
     * @param UUID_CHARACTERISTIC
     * @param value               byte[]类型的指令，以后用户最好将其用结构体封装进行通信。
     */
    public void send(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, byte[] value, WriteReadAttribute writeReadAttribute) {
        // Checks no engine configuration, so it works whatever the UUID settings; the bundle goes
        // straight to BlatandAPI.doWrite.
        DoWriteBundle doWriteBundle = new DoWriteBundle(UUID_SERVICE, UUID_CHARACTERISTIC, UUID_DESCRIPTOR, value, writeReadAttribute);
        blatandAPI.doWrite(doWriteBundle);
    }

    public void openOrCloseBluetooth(boolean unfold) {
        blatandAPI.openOrClose(unfold);
    }

    public void openCloseGatt() {
        // Sends only the GATT close request; the service binding stays in place.
        blatandAPI.closeGatt();
    }
}
