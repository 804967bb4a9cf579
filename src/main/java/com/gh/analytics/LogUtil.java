/*
 * Writes the library's log lines to android.util.Log under one tag.
 */
package com.gh.analytics;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "AnayStat";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
