/*
 * Holds an immutable set of BLE scan, connect and service-lookup options built through a fluent
 * Builder. Setters record values on the Builder. build() then may overwrite them with defaults,
 * and checks that MAC or NAME matching and UUID configuration have the data they need. Only then
 * are the values copied into package-private final fields. BleEngine in the same package reads
 * those fields directly, and the nested WriteReadAttribute enum picks the characteristic or
 * descriptor target used by the write path.
 */
package com.drabeno.library.config;

import android.content.Context;

import com.drabeno.library.exception.BugContext;
import com.drabeno.library.profile.BaseProfile;

/**
 * 配置类
 */
public final class BleConfig {

    /**
     * When true, which is the Builder's initial value, build() replaces most option values with
     * fixed defaults.
     */
    final boolean shouldOpenDefault;

    final int maxScanTime;
    final int maxConnectTime;

    final MatchType matchType;

    final boolean violentAuthority;   //是否强行获取service

    final boolean cleanCache;     //清除service缓存
    final boolean searchFromCache;   //从缓存中获取service,默认不启动

    final boolean directResearch;     //重新进行扫描连接service等步骤

    final boolean configUUID; //如果使用这个配置项,则需要使用Builder的setProfile方法配置下UUID

    final BaseProfile profile; //profile mapper

    final boolean highAPI; //是否使用高版本api,默认不是

    final boolean isAutoScan;
    final boolean isAutoConnect;  //是否自动回连,默认是自动
    final boolean isAutoNotify;    //自动开启通知
    final boolean isRSSINotify;   //默认不会通知蓝牙信号值

    final String bluetoothMac;
    final String bluetoothName;



    /**
     * Defaults applied by the Builder: 10 * 1000 = 10000 for maxScanTime and 3 * 1000 = 3000 for
     * maxConnectTime.
     */
    private static final int DEFAULT_MAXSCANTIME = 10 * 1000;
    private static final int DEFAULT_MAXCONNECTTIME = 3 * 1000;


    public enum ConnectionMode {
        OTO, //连接1对1类型的设备
        MTO, //连接多对1类型的设备
        OTM  //连接1对多类型的设备
    }

    /**
     * MAC and NAME each require the matching Builder string, or build() throws.
     */
    public enum MatchType {
        NONE,   //可扫描到所有的
        MAC,
        NAME,
        OTHER
    }

    public enum WriteReadAttribute {
        CHARACTERISTIC,
        DESCRIPTOR
    }

    /**
     * Copies each Builder value as is, so defaults and validation happen only when the instance
     * comes from Builder.build().
     */
    public BleConfig(Builder builder) {
        shouldOpenDefault = builder.shouldOpenDefault;

        maxScanTime = builder.maxScanTime;
        maxConnectTime = builder.maxConnectTime;
        matchType = builder.matchType;
        violentAuthority = builder.violentAuthority;
        cleanCache = builder.cleanCache;
        searchFromCache = builder.searchFromCache;
        directResearch = builder.directResearch;
        configUUID = builder.configUUID;
        profile = builder.profile;
        highAPI = builder.highAPI;
        isAutoScan = builder.isAutoScan;
        isAutoConnect = builder.isAutoConnect;
        isAutoNotify = builder.isAutoNotify;
        isRSSINotify = builder.isRSSINotify;
        bluetoothMac = builder.bluetoothMac;
        bluetoothName = builder.bluetoothName;

    }

    /**
     * Every setter returns this for chaining, and the flag setters can only switch a flag on,
     * never off.
     */
    public static class Builder {

        private Context context; //这里的context是application的实例

        private boolean shouldOpenDefault = true; //是否使用默认配置
        private int maxScanTime = 0;   //扫描时间
        /**
         * maxConnectTime, violentAuthority, cleanCache, searchFromCache, directResearch and
         * highAPI have no setter, so they keep these initial values unless defaults are applied.
         */
        private int maxConnectTime = 0;
        private MatchType matchType;
        private boolean violentAuthority = false;
        private boolean cleanCache = false;
        private boolean searchFromCache = false;
        private boolean directResearch = false;
        private boolean configUUID = false;
        private BaseProfile profile = null;
        private boolean highAPI = false;
        private boolean isAutoScan = false;
        private boolean isAutoConnect = false;
        private boolean isAutoNotify = false;
        private boolean isRSSINotify = false;
        private String bluetoothMac = null;
        private String bluetoothName = null;


        /**
         * Rejects a null context, then keeps the application context rather than the one passed
         * in.
         */
        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext();
        }


        /**
         * Example: new Builder(ctx).setMaxScanTime(5000).build() still yields maxScanTime 10000
         * because defaults are on. Adding setDefaultValue(false) keeps 5000 but leaves
         * maxConnectTime 0 and matchType null.
         */
        public BleConfig build() {
            // Defaults overwrite every field that initEmptyFieldsWithDefaultValues assigns,
            // whatever the setters did and in whatever order they were called. profile,
            // bluetoothMac and bluetoothName are never touched.
            if (shouldOpenDefault) {
                initEmptyFieldsWithDefaultValues();
            }

            // Runs after defaults, so with defaults on matchType is NONE and configUUID is false,
            // and none of the checks can fail.
            initEmptyNullFieldsWithDefaultValues();
            return new BleConfig(this);
        }

        public Builder setDefaultValue(boolean val) {
            shouldOpenDefault = val;
            return this;
        }

        public Builder setAutoScan() {
            isAutoScan = true;
            return this;
        }

        public Builder setAutoConnect() {
            isAutoConnect = true;
            return this;
        }

        public Builder setAutoNotify() {
            isAutoNotify = true;
            return this;
        }

        public Builder setRSSINotify() {
            isRSSINotify = true;
            return this;
        }

        public Builder setMaxScanTime(int maxScanTime) {
            this.maxScanTime = maxScanTime;
            return this;
        }

        public Builder setMatchType(MatchType matchType) {
            this.matchType = matchType;
            return this;
        }

        public Builder setBluetoothMac(String val) {
            bluetoothMac = val;
            return this;
        }

        public Builder setBluetoothName(String val) {
            bluetoothName = val;
            return this;
        }


        public Builder setConfigUUID(boolean val) {
            configUUID = val;
            return this;
        }

        public Builder setProfile(BaseProfile profile) {
            this.profile = profile;
            return this;
        }

        /*
         * 对构造中的基本数值进行初始化
         */
        private void initEmptyFieldsWithDefaultValues() {
            // Assigns unconditionally rather than filling only unset fields, and sets
            // violentAuthority and the scan, connect and notify flags to true while the Builder
            // starts them at false.
            maxScanTime = DEFAULT_MAXSCANTIME;
            maxConnectTime = DEFAULT_MAXCONNECTTIME;
            matchType = MatchType.NONE;
            violentAuthority = true;
            cleanCache = false;
            searchFromCache = false;
            directResearch = false;
            configUUID = false;
            highAPI = false;
            isAutoScan = true;
            isAutoConnect = true;
            isAutoNotify = true;
            isRSSINotify = false;
        }


        /**
         * Throws NullPointerException with a BugContext message when a required companion value is
         * missing. A null matchType passes all three checks.
         */
        private void initEmptyNullFieldsWithDefaultValues() {
            if (configUUID && profile == null) {
                throw new NullPointerException(BugContext.EXCEPTION_FORGOT_UUID_VALUE);
            }
            if ((matchType == MatchType.MAC) && bluetoothMac == null) {
                throw new NullPointerException(BugContext.EXCEPTION_FORGOT_BLUETOOTHMAC);
            }
            if ((matchType == MatchType.NAME) && bluetoothName == null) {
                throw new NullPointerException(BugContext.EXCEPTION_FORGOT_BLUETOOTHNAME);
            }

        }

    }

    /**
     * Defaults are on here, so validation cannot throw; a null context still throws
     * IllegalArgumentException.
     */
    public static BleConfig createDefault(Context context) {
        return new Builder(context).build();
    }


}
