/*
 * Sends the SDK's debug, info and error messages to android.util.Log under the single tag
 * "Tellalin"; printStackTrace logs the full trace at error level.
 */
package com.tellalin.sdk.debugging;

import android.util.Log;

/**
 * Writes the SDK's messages to android.util.Log under one tag.
 */
public final class Logger {
    private static final String TAG = "Tellalin";

    private Logger() {}

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
