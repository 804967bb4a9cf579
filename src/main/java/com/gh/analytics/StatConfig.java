/*
 * The host app's analytics configuration: where to upload and how the app is identified.
 */
package com.gh.analytics;

/**
 * A plain holder with no checks, so any field may be null. ConfigManager keeps this same instance,
 * so setting a field after setConfig changes what later readers see.
 */
public class StatConfig {
    private String serverUrl;
    private String appKey;
    private String channel;
    private String appId;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
