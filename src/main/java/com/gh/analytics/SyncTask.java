/*
 * The base of the reporting tasks that StatService runs. onSaveEvent stores what an action
 * reports, performSync uploads what is stored, and upload POSTs one JSON body to the URL that
 * buildSyncUrl gives for a request id.
 */
package com.gh.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class SyncTask {
    protected Context context;
    protected String taskId;

    public SyncTask(String id) {
        this.taskId = id;
    }

    /**
     * Returns the upload URL for the request id, or null when there is nowhere to send to yet.
     */
    protected abstract String buildSyncUrl(String requestId);

    public abstract void performSync();

    public abstract void onSaveEvent(String requestId, String data);

    /**
     * True only when the server answers HTTP 200.
     */
    protected boolean upload(String requestId, byte[] data) {
        String url = buildSyncUrl(requestId);
        if (url == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LogUtil.error("upload " + requestId + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
