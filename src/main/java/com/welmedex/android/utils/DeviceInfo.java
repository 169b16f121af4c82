package com.welmedex.android.utils;

import android.os.Build;

/**
 * Class that contains static data of the device
 */
public class DeviceInfo {

    /**
     * Derives a user agent string based on the current Android device
     * @return User-Agent String built from model, manufacturer and release version
     */
    public static String getUserAgent() {
        // Example: "Android <model> <manufacturer>, SDK v4.0.3".
        return "Android " + Build.MODEL + " " + Build.MANUFACTURER + ", SDK v" 
        		+ Build.VERSION.RELEASE;
    }
}
