/*
 * Has a service run one task again later: an alarm about a minute ahead starts the service with
 * the task id in EXTRA_TASK_ID.
 */
package com.gh.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ServiceScheduler {
    public static final String EXTRA_TASK_ID = "task_id";
    private static final long DELAY_MILLIS = 60 * 1000;

    public static void schedule(Context context, Class<?> service, String taskId) {
        Intent intent = new Intent(context, service).putExtra(EXTRA_TASK_ID, taskId);
        PendingIntent operation = PendingIntent.getService(context, taskId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DELAY_MILLIS, operation);
    }
}
