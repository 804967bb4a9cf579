/*
 * Sends an install report at most once per local calendar day. performSync reads the time of the
 * last successful send from the key-value store. If that time is missing or not today,
 * InstallInfoLoader builds the payload and its callback uploads it to the server URL plus /ap/ct,
 * storing the time only on success. onError does nothing, so the next sync tries again.
 */
package com.gh.analytics;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public class InstallEventTask extends SyncTask {

    public InstallEventTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    /**
     * date is taken before loading starts, so the stored value is the sync start time, not the
     * upload time.
     */
    private void sendInstallEvent(final String key, final String dateKey, final StatDatabase.Dao storage, final long date) {
        InstallInfoLoader.Callback callback = new InstallInfoLoader.Callback() {
            @Override
            public void onError() {

            }

            @Override
            public void onLoaded(String data) {

                // getBytes() without a charset uses the platform default encoding, while the other
                // tasks encode as utf-8.
                if (InstallEventTask.this.upload(key, data.getBytes())) {
                    storage.putValue(dateKey, String.valueOf(date));
                    LogUtil.debug("syncEvent install data:" + data);
                }
            }
        };
        InstallInfoLoader.load(context, callback);

    }

    /**
     * Builds today's local midnight from the current time and accepts values in the 24 hours that
     * follow. Example: at 15:00, a stored time of 09:00 the same day counts as today, and one of
     * 23:00 the day before does not.
     */
    private boolean isToday(long when) {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        long today = date.getTimeInMillis();

        return when >= today && when < (today + 24 * 60 * 60 * 1000);
    }

    private void syncInstallEvent(String requestId, String dateKey) {
        StatDatabase.Dao storage = StatDatabase.getDao(context);
        String existDate = storage.getValue(dateKey);
        // Long.valueOf throws NumberFormatException if the stored value is not numeric, and this
        // method does not catch it.
        long date = System.currentTimeMillis();

        // 判断data是否为当前日期，如果不是，发送install事件
        if (existDate == null || !isToday(Long.valueOf(existDate))) {
            sendInstallEvent(requestId, dateKey, storage, date);
        }
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        String url = "";
        StatConfig config = ConfigManager.getInstance(context).getConfig();
        if (config != null) {
            url = config.getServerUrl() + "/ap/ct";
        } else {
            return null;
        }
        return url;
    }

    @Override
    public void performSync() {
        syncInstallEvent("anay_install_task_events", "db_install_task_install_date");
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
    }
}
