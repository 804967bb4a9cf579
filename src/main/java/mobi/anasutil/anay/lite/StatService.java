/*
 * The app-facing entry of the library and the Android service that does its work. sendEvent starts
 * the service with an action and its data. On its worker thread the service hands each action to
 * every task's onSaveEvent and then runs every task's performSync; an intent from ServiceScheduler
 * carries a task id instead and runs that task's performSync alone.
 */
package mobi.anasutil.anay.lite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.gh.analytics.EventSyncTask;
import com.gh.analytics.ImmediateEventTask;
import com.gh.analytics.InstallEventTask;
import com.gh.analytics.PageLifeEventTask;
import com.gh.analytics.ProcessTimeEventTask;
import com.gh.analytics.ServiceScheduler;
import com.gh.analytics.StatusEventTask;
import com.gh.analytics.SyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatService extends IntentService {
    private static final String EXTRA_DATA = "data";

    /**
     * The tasks by id, created once on the worker thread.
     */
    private Map<String, SyncTask> tasks;

    public StatService() {
        super("StatService");
    }

    public static void sendEvent(Context context, String action, String data) {
        Intent intent = new Intent(context, StatService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
            tasks.put("immediate_event", new ImmediateEventTask(this, "immediate_event"));
            tasks.put("event", new EventSyncTask(this, "event"));
            tasks.put("page_life", new PageLifeEventTask(this, "page_life"));
            tasks.put("process_time", new ProcessTimeEventTask(this, "process_time"));
            tasks.put("install", new InstallEventTask(this, "install"));
            tasks.put("status", new StatusEventTask(this, "status"));
        }
        String action = intent.getAction();
        if (action != null) {
            String data = intent.getStringExtra(EXTRA_DATA);
            for (SyncTask task : tasks.values()) {
                task.onSaveEvent(action, data);
            }
            for (SyncTask task : tasks.values()) {
                task.performSync();
            }
        } else {
            SyncTask task = tasks.get(intent.getStringExtra(ServiceScheduler.EXTRA_TASK_ID));
            if (task != null) {
                task.performSync();
            }
        }
    }
}
