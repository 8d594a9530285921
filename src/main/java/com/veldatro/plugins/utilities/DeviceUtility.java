package com.veldatro.plugins.utilities;

import android.content.Context;

public class DeviceUtility {

    /**
     * @param context application context
     * @return the label of the app, as shown to the user
     */
    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
