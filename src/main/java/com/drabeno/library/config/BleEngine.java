/*
 * Wraps a built BleConfig and exposes its options through public getters, because BleConfig's
 * fields are package-private. The constructor copies each value once. Since BleConfig's fields are
 * final, the copies and the wrapped configuration always agree, and the profile reference is
 * shared rather than duplicated.
 */
package com.drabeno.library.config;

import com.drabeno.library.profile.BaseProfile;

public class BleEngine {

    /**
     * Kept as well as copied, so getConfiguration() returns the very instance passed to the
     * constructor.
     */
    final BleConfig configuration;

    final int maxScanTime;
    final int maxConnectTime;
    final BleConfig.MatchType matchType;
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
     * A null configuration throws NullPointerException on the first field read. No checks happen
     * here, so values arrive exactly as BleConfig holds them.
     */
    public BleEngine(BleConfig configuration) {
        this.configuration = configuration;
        this.maxScanTime = configuration.maxScanTime;
        this.maxConnectTime = configuration.maxConnectTime;
        this.matchType = configuration.matchType;
        this.violentAuthority = configuration.violentAuthority;
        this.cleanCache = configuration.cleanCache;
        this.searchFromCache = configuration.searchFromCache;
        this.directResearch = configuration.directResearch;
        this.configUUID = configuration.configUUID;
        this.highAPI = configuration.highAPI;
        this.isAutoScan = configuration.isAutoScan;
        this.isAutoConnect = configuration.isAutoConnect;
        this.bluetoothMac = configuration.bluetoothMac;
        this.bluetoothName = configuration.bluetoothName;
        this.isAutoNotify = configuration.isAutoNotify;
        this.isRSSINotify = configuration.isRSSINotify;
        this.profile = configuration.profile;
    }

    public BleConfig getConfiguration() {
        return configuration;
    }

    /**
     * 10000 under Builder defaults, or 0 if defaults were turned off and setMaxScanTime was never
     * called.
     */
    public int getMaxScanTime() {
        return maxScanTime;
    }

    /**
     * 3000 under Builder defaults, otherwise 0, because the Builder offers no setter for it.
     */
    public int getMaxConnectTime() {
        return maxConnectTime;
    }

    /**
     * Can be null when defaults were turned off and setMatchType was never called.
     */
    public BleConfig.MatchType getMatchType() {
        return matchType;
    }

    public boolean isViolentAuthority() {
        return violentAuthority;
    }

    public boolean isCleanCache() {
        return cleanCache;
    }

    public boolean isSearchFromCache() {
        return searchFromCache;
    }

    public boolean isDirectResearch() {
        return directResearch;
    }

    public boolean isConfigUUID() {
        return configUUID;
    }

    /**
     * For configurations made by Builder.build(), this is non-null whenever isConfigUUID() is
     * true, since build() rejects that combination otherwise.
     */
    public BaseProfile getProfile() {
        return profile;
    }

    public boolean isHighAPI() {
        return highAPI;
    }

    public boolean isAutoScan() {
        return isAutoScan;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    /**
     * For configurations made by Builder.build(), this is non-null whenever getMatchType() is MAC.
     */
    public String getBluetoothMac() {
        return bluetoothMac;
    }

    /**
     * For configurations made by Builder.build(), this is non-null whenever getMatchType() is
     * NAME.
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    public boolean isAutoNotify() {
        return isAutoNotify;
    }

    public boolean isRSSINotify() {
        return isRSSINotify;
    }

    @Override
    public String toString() {
        // BleConfig has no toString of its own, so the configuration entry prints as its class
        // name and hash code.
        return "BleEngine{" +
                "configuration=" + configuration +
                ", maxScanTime=" + maxScanTime +
                ", maxConnectTime=" + maxConnectTime +
                ", matchType=" + matchType +
                ", violentAuthority=" + violentAuthority +
                ", cleanCache=" + cleanCache +
                ", searchFromCache=" + searchFromCache +
                ", directResearch=" + directResearch +
                ", configUUID=" + configUUID +
                ", highAPI=" + highAPI +
                ", isAutoScan=" + isAutoScan +
                ", isAutoConnect=" + isAutoConnect +
                ", isAutoNotify=" + isAutoNotify +
                ", isRSSINotify=" + isRSSINotify +
                ", profile=" + profile +
                ", bluetoothMac='" + bluetoothMac + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                '}';
    }
}
