/*
 * Holds the StatConfig that the host app sets in its Application.onCreate; getConfig stays null
 * until then, and the tasks upload nothing without it.
 */
package com.gh.analytics;

import android.content.Context;

public class ConfigManager {
    private static ConfigManager instance;
    private volatile StatConfig config;

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public StatConfig getConfig() {
        return config;
    }

    public void setConfig(StatConfig config) {
        this.config = config;
    }
}
