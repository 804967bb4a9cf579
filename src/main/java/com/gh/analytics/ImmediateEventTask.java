/*
 * Sends each event reported under anay_event_task_events_immediately at once, as a one-element
 * EventBatch to the server URL plus /nw/ne. If the upload returns false, the raw JSON is inserted
 * under the same key that EventSyncTask drains, so it is sent later with the batched events.
 * performSync does nothing for this task.
 */
package com.gh.analytics;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ImmediateEventTask extends SyncTask {

    Gson gson = new Gson();
    StringBuilder buffer = new StringBuilder();

    public ImmediateEventTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    private boolean sendImmediateEvent(String data) {
        if (data == null || data.length() <= 0) {
            return false;
        }
        try {
            EventBatch batch = new EventBatch();
            batch.events = new ArrayList<>();
            // If the JSON does not parse, the batch is still uploaded with an empty events list.
            try {
                Event event = gson.fromJson(data, Event.class);
                batch.events.add(event);
            } catch (Exception ignored) {
            }

            String json = gson.toJson(batch);
            LogUtil.debug("syncEvent event data:" + json);

            // Send
            if (!upload("anay_event_task_events_immediately", json.getBytes("utf-8"))) {
                // Only a false upload result falls back to storage; an exception while encoding or
                // uploading is printed, and the event is not saved.
                saveEventOffline(data);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean saveEventOffline(String data) {
        if (data == null || data.length() <= 0) {
            return false;
        }
        try {
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            storage.insertEvent(data, "db_event_task_event_key");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        String url = "";
        StatConfig config = ConfigManager.getInstance(context).getConfig();
        if (config != null) {
            url = config.getServerUrl() + "/nw/ne";
        } else {
            return null;
        }
        return url;
    }

    @Override
    public void performSync() {
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
        if ("anay_event_task_events_immediately".equals(requestId)) {
            sendImmediateEvent(data);
        }
    }
}
