/*
 * Stores analytics events in the local database and uploads them in batches. onSaveEvent takes
 * JSON sent under anay_event_task_events and either adds it to the counted table, when it parses
 * as a CountableEvent with a positive count and data, or inserts it as a plain row. performSync
 * then drains plain events and counted events in pages of 50. Each page is sent through
 * SyncTask.upload to the server URL plus /nw/ne, and its rows are deleted only after a successful
 * upload.
 */
package com.gh.analytics;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.anasutil.anay.lite.StatService;

@LogTag(value = "EventTask")
public class EventSyncTask extends SyncTask {

    private Gson gson = new Gson();

    public EventSyncTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    /**
     * 同步event事件
     */
    private boolean syncEventBatches(String requestId, String key) {
        // Returns true once a query comes back empty, and false on the first failed upload or any
        // exception; rows of a failed page stay stored for the next sync.
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            int count = 0;
            do {
                // queryEvents fills rowIds with the ids of the returned rows, so exactly those
                // rows can be deleted after upload.
                EventBatch batch = new EventBatch();
                ArrayList<Long> rowIds = new ArrayList<>();
                // 获取需要上传的event数据
                List<String> batchData = storage.queryEvents(50, rowIds, key);
                // 转换成上传格式数据
                batch.events = new ArrayList<>();
                for (String str : batchData) {
                    // A row that is not an event object is left out of the page and deleted with
                    // it, so it cannot hold up the rows behind it.
                    try {
                        batch.events.add(gson.fromJson(str, Event.class));
                    } catch (Exception ignored) {
                    }
                }
                if (batch == null || batch.events == null) {
                    return true;
                }
                if (batchData.size() <= 0) {
                    return true;
                }

                String data = gson.toJson(batch);
                LogUtil.debug("syncEvent event data:" + data + " key:" + key);

                // Send
                if (upload(requestId, data.getBytes("utf-8"))) {
                    // 删除已经上传的event
                    storage.deleteEventRows("event", rowIds);
                } else {
                    return false;
                }
                // The loop continues while count is at most 100, so it sends at most 101 pages of
                // 50, which is 5050 rows. After that it calls scheduleRetry, whether or not rows
                // remain.
                count++;
            } while (count <= 100);
            // 定时去处理
            scheduleRetry();
            LogUtil.debug("syncEvent event more than 100");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 保存event数据
     */
    private boolean saveEvent(String data) {
        // Returns false on every path; onSaveEvent does not read the result.
        if (data == null || data.length() <= 0) {
            return false;
        }
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            CountableEvent countableEvent = null;
            // Parse failures are swallowed, so JSON that is not a CountableEvent falls through to
            // the plain insert.
            try {
                // 尝试解析为可计数event
                countableEvent = gson.fromJson(data, CountableEvent.class);
            } catch (Exception ignored) {
            }

            // A count of 0 or less, or missing data, also makes the event a plain one.
            if (countableEvent != null && countableEvent.count > 0 && countableEvent.data != null) {
                LogUtil.debug("saveEvent countable data:" + data);
                // 对相同event数据进行处理
                storage.addCountableEvent(countableEvent.data, countableEvent.count);
            } else {
                // 数据分类，存储
                LogUtil.debug("saveEvent event data:" + data);
                storage.insertEvent(data, "db_event_task_event_key");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 同步可计数event
     */
    private boolean syncCountEvents(String requestId) {
        try {
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            // Unlike syncEventBatches, this loop has no page limit. It ends only on an empty
            // query, a failed upload or an exception.
            do {
                EventBatch batch = new EventBatch();
                ArrayList<Long> rowIds = new ArrayList<>();
                List<CountableEvent> batchData = storage.queryCountableEvents(50, rowIds);
                batch.events = new ArrayList<>();
                for (CountableEvent storageEvent : batchData) {
                    // A record whose data is null or not an event is left out of the page and
                    // deleted with it.
                    try {
                        Event event = gson.fromJson(storageEvent.data, Event.class);
                        // The stored count and time replace whatever the stored JSON held for
                        // those fields.
                        event.setCount(storageEvent.count);
                        event.setTime(storageEvent.time);
                        batch.events.add(event);
                    } catch (Exception ignored) {
                    }
                }

                if (batch.events == null || batchData.size() <= 0) {
                    return true;
                }

                String data = gson.toJson(batch);
                LogUtil.debug("syncCountEvent event data:" + data);

                // Send
                if (upload(requestId, data.getBytes("utf-8"))) {
                    storage.deleteEventRows("event_count", rowIds);
                } else {
                    return false;
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        // Returns null when no config is loaded; every request id uses the same path.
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
        LogUtil.debug("onSyncEvent");
        // 同步event事件
        syncEventBatches("anay_event_task_events", "db_event_task_event_key");
        // Both drains use the same request id and so the same URL, and the counted drain runs even
        // if the first one failed.
        syncCountEvents("anay_event_task_events");
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
        LogUtil.debug("onSaveEvent action:" + requestId + " data:" + data);
        if ("anay_event_task_events".equals(requestId)) {
            // 保存event数据
            saveEvent(data);
        }
    }

    /**
     * Asks ServiceScheduler to run StatService again under this task's id.
     */
    public void scheduleRetry() {
        ServiceScheduler.schedule(context, StatService.class, taskId);
    }
}
