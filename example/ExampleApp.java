/*
 * The example host app, run under Robolectric, which stands in for Android here:
 * mvn -q test -Dtest=ExampleApp
 * It starts the stand-in analytics server, does what an app's Application does to set the library
 * up, reports one of each kind, does the system's part of starting StatService for every intent the
 * app sent, and prints what the server received, path by path.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gh.analytics.ActivityTracker;
import com.gh.analytics.ConfigManager;
import com.gh.analytics.StatConfig;
import com.gh.analytics.StatSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import mobi.anasutil.anay.lite.StatService;
import stubs.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class MainActivity extends Activity {
    }

    public static class SplashActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        AnalyticsServer server = new AnalyticsServer(0);
        Application app = RuntimeEnvironment.getApplication();

        // What the app's Application.onCreate does
        StatConfig config = new StatConfig();
        config.setServerUrl(server.getUrl());
        config.setAppKey("example-app-key");
        config.setChannel("example");
        config.setAppId("example-app");
        ConfigManager.getInstance(app).setConfig(config);
        StatSettings.ignoredPages = new String[]{"Splash"};
        ActivityTracker.getInstance().init(app);

        // The user opens the splash page, then the main page
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        StatService.sendEvent(app, "anay_event_task_events", "{\"name\":\"open\",\"params\":{\"from\":\"icon\"}}");
        StatService.sendEvent(app, "anay_event_task_events", "{\"count\":3,\"data\":\"{\\\"name\\\":\\\"scroll\\\"}\"}");
        StatService.sendEvent(app, "anay_event_task_events_immediately", "{\"name\":\"purchase\"}");
        StatService.sendEvent(app, "anay_progress_task_events", "");
        StatService.sendEvent(app, "anay_status_task_properties", "{\"values\":{\"level\":\"3\"}}");
        runStartedServices();

        System.out.println("\nWhat the server received:");
        for (String path : AnalyticsServer.PATHS) {
            System.out.println(path + " " + server.received(path));
        }
        server.stop();
    }

    /**
     * The system's part, which Robolectric leaves out: starts StatService for each intent the app
     * sent, in order, and waits until its worker thread has handled it.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    public static void runService(Intent intent) {
        ServiceController<StatService> controller =
                Robolectric.buildService(StatService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        controller.destroy();
    }
}
