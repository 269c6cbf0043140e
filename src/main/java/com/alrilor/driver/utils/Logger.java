/*
 * Writes debug-level log lines, under the caller's tag or the fixed TAG.
 */
package com.alrilor.driver.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "alrilor";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
