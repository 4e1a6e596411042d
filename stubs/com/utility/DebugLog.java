package com.utility;

import android.util.Log;

/**
 * Stand-in for the com.utility library's logger, which no registry serves: writes to android.util.Log.
 */
public class DebugLog {
    private static final String TAG = "WidgetRadar";

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }

    public static void logd(String message) {
        Log.d(TAG, message);
    }
}
