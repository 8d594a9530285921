package com.tellalin.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tellalin.sdk.debugging.Logger;

/**
 * Facts about the app and the device, for analytics.
 */
public final class DeviceInfo {
    private DeviceInfo() {}

    /**
     * The app's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's version name, or "" when the package manager does not know the app.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
