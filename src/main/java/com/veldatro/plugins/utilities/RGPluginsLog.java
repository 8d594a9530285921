package com.veldatro.plugins.utilities;

import android.util.Log;

/**
 * Logging for the RG plugins. Debug and error logs are written only while isDebug is set;
 * important logs are always written.
 */
public class RGPluginsLog {
    public static boolean isDebug = false;

    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void d(String tag, Exception exception) {
        if (isDebug) {
            Log.d(tag, String.valueOf(exception), exception);
        }
    }

    public static void e(String tag, String message) {
        if (isDebug) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, Exception exception) {
        if (isDebug) {
            Log.e(tag, String.valueOf(exception), exception);
        }
    }

    public static void importantLog(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
