/*
 * Measures how long this process runs between reports. Each anay_progress_task_events event stores
 * one ProcessTime row. Its duration is the elapsed realtime since the previous report, or since
 * the class was loaded for the first report. performSync uploads this process's rows in pages of
 * 50 to the server URL plus /ap/rt, and deletes each page after success.
 */
package com.gh.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.anasutil.anay.lite.StatService;

public class ProcessTimeEventTask extends SyncTask {

    /**
     * lock guards hasReported and lastElapsedTime. Both are static, so all instances in a process
     * share one measurement interval.
     */
    static final Object lock = new Object();
    static long hasReported = 0;
    /**
     * Set when the class is loaded, so the first duration counts from then; elapsedRealtime keeps
     * counting in deep sleep and ignores wall-clock changes.
     */
    static long lastElapsedTime = SystemClock.elapsedRealtime();
    Gson gson = new Gson();

    public ProcessTimeEventTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    private void saveProcessTime() {
        ProcessTime processTime = new ProcessTime();
        // Reading and updating both fields under one lock stops two concurrent reports from
        // measuring the same interval. Example: loaded at 1000 ms, a report at 61000 ms gives
        // duration 60000 and coldStart 1; a report at 91000 ms then gives 30000 and coldStart 0.
        synchronized (lock) {
            long currentTime = SystemClock.elapsedRealtime();
            processTime.setProcessName(ProcessUtils.getProcessName());
            processTime.setDuration(currentTime - lastElapsedTime);
            processTime.setColdStart(hasReported <= 0 ? 1L : 0L);
            hasReported = 1;
            lastElapsedTime = currentTime;
        }
        // The insert runs outside the lock, after lastElapsedTime has already moved on, so a
        // failed insert loses that interval.
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            storage.insertProcessTime(processTime);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private boolean syncProcessTimes(String requestId) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            int count = 0;
            do {
                ProcessTimeBatch batch = new ProcessTimeBatch();
                ArrayList<Long> rowIds = new ArrayList<>();
                batch.records = new ArrayList<>();
                // Only rows tagged with the current process name are read, so each process uploads
                // its own rows.
                List<ProcessTime> batchData = storage.queryProcessTimes(ProcessUtils.getProcessName(), 50, rowIds);
                batch.records.addAll(batchData);

                if (batch == null || batch.records == null) {
                    return true;
                }

                if (batch.records.size() <= 0) {
                    return true;
                }

                String data = gson.toJson(batch);
                LogUtil.debug("syncEvent pageTime data:" + data);

                // Send
                if (upload(requestId, data.getBytes("utf-8"))) {
                    storage.deleteProcessRows("process_up_time", rowIds);
                } else {
                    return false;
                }
                // At most 101 pages of 50 are sent before scheduleRetry hands the rest to a later
                // run.
                count++;
            } while (count <= 100);

            scheduleRetry();
            LogUtil.debug("syncEvent event more than 100");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        String url = "";
        StatConfig config = ConfigManager.getInstance(context).getConfig();
        if (config != null) {
            url = config.getServerUrl() + "/ap/rt";
        } else {
            return null;
        }
        return url;
    }

    @Override
    public void performSync() {
        syncProcessTimes("anay_progress_task_events");
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
        if ("anay_progress_task_events".equals(requestId)) {
            saveProcessTime();
        }
    }

    public void scheduleRetry() {
        ServiceScheduler.schedule(context, StatService.class, taskId);
    }
}
