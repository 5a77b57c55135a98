/*
 * Static helpers that give the device's Android API level and a hard-coded app version string.
 */
package com.wellalin.dynamometer;

import android.os.Build;

public class AndroidVersion {

    private static final String APP_VERSION = "1.5.1 (70)";

    /**
     * True on API level 21 (Lollipop) and above.
     */
    public static boolean isLollipopOrHigher() {
        return getDeviceVersion() >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static int getDeviceVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the fixed app version string.
     */
    public static String getAppVersionName() {
        return APP_VERSION;
    }
}
