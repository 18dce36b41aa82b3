/*
 * Lists the adapter and link states, from idle and scanning through connected.
 */
package com.drabeno.library.controll;

/**
 * ble的状态
 */
public enum BLEState{

        UNKNOWN,

        IDLE,

        SCANNING,

        BLUETOOTH_OFF,

        CONNECTING,

        CONNECTED,

        DISCONNECTING,
        }
