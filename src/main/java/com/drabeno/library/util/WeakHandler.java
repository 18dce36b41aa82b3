package com.drabeno.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed work on the looper of the thread that makes it.
 */
public class WeakHandler {
    /**
     * Looper.myLooper is null on a thread without a looper, so make this on a thread that has one.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }
}
