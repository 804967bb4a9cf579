/*
 * One analytics event as it is reported and uploaded.
 */
package com.gh.analytics;

import java.util.Map;

/**
 * Only time, count and versionCode have setters. name and params have none here, so they are
 * filled by reflection, such as Gson parsing, or stay null.
 */
public class Event {
    private String name;
    private Map<String, String> params;
    private long time;
    private int count;
    private int versionCode;

    public void setTime(long time) {
        this.time = time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
