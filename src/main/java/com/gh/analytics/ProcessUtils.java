/*
 * Names the process this code runs in.
 */
package com.gh.analytics;

import android.app.Application;

public class ProcessUtils {
    public static String getProcessName() {
        return Application.getProcessName();
    }
}
