package com.drabeno.library.log;

import android.util.Log;

/**
 * The library's log: every message goes to android.util.Log under one tag; callers put their own
 * TAG at the front of the message.
 */
public class BleLog {
    /**
     * One tag serves the whole library, so filtering the log by it shows every message.
     */
    private static final String TAG = "DrabeNo";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
