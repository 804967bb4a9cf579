/*
 * Robolectric tests that drive the analytics library end to end. Each report goes in through
 * StatService.sendEvent, the started service intents are run on the spot, and then two things are
 * checked: the bodies the local AnalyticsServer kept per path, parsed as JSON, and what the DAO
 * still holds. setUp clears the static database handle and the ignored-page list, binds a server
 * on a free loopback port and points the shared config at it; tearDown stops it. Some tests clear
 * the config or stop the server first, so reports stay stored until sending works again.
 */
package com.gh.analytics;

import static example.ExampleApp.runService;
import static example.ExampleApp.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.anasutil.anay.lite.StatService;
import stubs.AnalyticsServer;

/**
 * Jobs 1 to 9: reports go in through StatService.sendEvent and the service runs as the example
 * app runs it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
    /**
     * The action that queues a batched event, and the DAO key the asserts use to query stored
     * events of that kind.
     */
    static final String EVENTS = "anay_event_task_events";
    static final String EVENT_KEY = "db_event_task_event_key";

    /**
     * An ordinary activity, so the tracker reports its page life under its class name.
     */
    public static class Home extends Activity {
    }

    /**
     * Paired with StatSettings.ignoredPages set to {"Ignored"} in
     * untrackedAndIgnoredPagesAreLeftOut, where its page life must never reach /ac/rt.
     */
    public static class IgnoredPage extends Activity {
    }

    /**
     * Because it implements UntrackedActivity, pausing it must not even start the service.
     */
    public static class Hidden extends Activity implements UntrackedActivity {
    }

    /**
     * The application of the current test; services are started on it, and its shadow records
     * their intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AnalyticsServer server;
    private StatDatabase.Dao dao;

    @Before
    public void setUp() throws IOException {
        StatDatabase.dao = null; // each test has a new app, and so a new database
        // This field is static, so ignored pages set by one test would otherwise carry over to the
        // next.
        StatSettings.ignoredPages = null;
        startServer();
        dao = StatDatabase.getDao(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Port 0 picks a free port, so a restart after stop gets a new URL. That is why the config,
     * with its app key test-key, is replaced each time too.
     */
    private void startServer() throws IOException {
        server = new AnalyticsServer(0);
        StatConfig config = new StatConfig();
        config.setServerUrl(server.getUrl());
        config.setAppKey("test-key");
        ConfigManager.getInstance(app).setConfig(config);
    }

    /**
     * Runs the started intent at once, so each call completes a whole pass before the asserts:
     * every task saves the action, then every task syncs.
     */
    private void send(String action, String data) {
        StatService.sendEvent(app, action, data);
        runStartedServices();
    }

    /**
     * Parses each kept body, oldest first, as a JSON object; a body that is not an object throws.
     */
    private List<JsonObject> received(String path) {
        List<JsonObject> bodies = new ArrayList<>();
        for (String body : server.received(path)) {
            bodies.add(JsonParser.parseString(body).getAsJsonObject());
        }
        return bodies;
    }

    /**
     * Index 0 is the oldest upload to /nw/ne.
     */
    private JsonArray events(int index) {
        return received("/nw/ne").get(index).getAsJsonArray("events");
    }

    @Test
    public void pageLifeIsUploadedOncePausedAndThenDeleted() {
        ActivityTracker.getInstance().init(app);
        // The activity is only resumed here, so nothing may be uploaded yet.
        Robolectric.buildActivity(Home.class).setup();
        runStartedServices();
        assertEquals(0, received("/ac/rt").size());

        // A second instance is resumed and then paused; its single page must come with state 1 and
        // a pause time no earlier than its resume time.
        Robolectric.buildActivity(Home.class).setup().pause();
        runStartedServices();
        List<JsonObject> uploads = received("/ac/rt");
        assertEquals(1, uploads.size());
        JsonObject page = uploads.get(0).getAsJsonArray("pages").get(0).getAsJsonObject();
        assertEquals(Home.class.getName(), page.get("name").getAsString());
        assertEquals(1, page.get("state").getAsInt());
        assertTrue(page.get("resumeTime").getAsLong() > 0);
        assertTrue(page.get("pauseTime").getAsLong() >= page.get("resumeTime").getAsLong());
        // Once uploaded, the stored page life must be gone.
        assertEquals(0, dao.queryPageLives(50, new ArrayList<>()).size());
    }

    @Test
    public void untrackedAndIgnoredPagesAreLeftOut() {
        ActivityTracker.getInstance().init(app);
        Robolectric.buildActivity(Hidden.class).setup().pause();
        // No service was started, which the shadow shows without running anything.
        assertNull(shadowOf(app).getNextStartedService());

        StatSettings.ignoredPages = new String[]{"Ignored"};
        Robolectric.buildActivity(IgnoredPage.class).setup().pause();
        runStartedServices();
        assertEquals(0, received("/ac/rt").size());
    }

    @Test
    public void eventIsUploadedAndDeleted() {
        // The data is the event JSON itself, uploaded as-is with its params.
        send(EVENTS, "{\"name\":\"open\",\"params\":{\"from\":\"icon\"}}");
        JsonObject event = events(0).get(0).getAsJsonObject();
        assertEquals("open", event.get("name").getAsString());
        assertEquals("icon", event.getAsJsonObject("params").get("from").getAsString());
        assertEquals(0, dao.queryEvents(50, new ArrayList<>(), EVENT_KEY).size());
    }

    @Test
    public void withoutConfigNothingIsSentAndCountsAddUp() {
        // Without a config no path may receive anything, so all the reports below stay stored.
        ConfigManager.getInstance(app).setConfig(null);
        send(EVENTS, "");
        // A countable report: a count plus the event JSON as an escaped string. Both scroll
        // reports carry the same event, so counts 2 and 3 are expected to come out as one event
        // with count 5 and a time.
        send(EVENTS, "{\"count\":2,\"data\":\"{\\\"name\\\":\\\"scroll\\\"}\"}");
        send(EVENTS, "{\"count\":3,\"data\":\"{\\\"name\\\":\\\"scroll\\\"}\"}");
        // A count of 0 is expected to be stored as a plain event, not as a counted one.
        send(EVENTS, "{\"count\":0,\"data\":\"{\\\"name\\\":\\\"zero\\\"}\"}");
        send("anay_status_task_properties", "{\"values\":{\"a\":\"1\"}}");
        for (String path : AnalyticsServer.PATHS) {
            assertEquals(path, 0, server.received(path).size());
        }

        // The new config sets only the server URL; the next send then flushes batch 0 (zero and
        // open) and batch 1 (the merged scroll).
        ConfigManager.getInstance(app).setConfig(new StatConfig());
        ConfigManager.getInstance(app).getConfig().setServerUrl(server.getUrl());
        send(EVENTS, "{\"name\":\"open\"}");
        assertEquals(2, events(0).size()); // the count-0 report went in plain, the empty one not at all
        JsonObject counted = events(1).get(0).getAsJsonObject();
        assertEquals("scroll", counted.get("name").getAsString());
        assertEquals(5, counted.get("count").getAsInt());
        assertTrue(counted.get("time").getAsLong() > 0);
        // The properties stored earlier are also sent once.
        assertEquals(1, server.received("/nw/np").size());
    }

    @Test
    public void storedReportsThatAreNotEventsDoNotBlockTheQueues() {
        ConfigManager.getInstance(app).setConfig(null);
        // Three stored reports that are not usable events: an array, a count whose data is JSON
        // null, and a count whose data is not JSON.
        send(EVENTS, "[1,2]");
        send(EVENTS, "{\"count\":2,\"data\":\"null\"}");
        send(EVENTS, "{\"count\":2,\"data\":\"oops\"}");

        ConfigManager.getInstance(app).setConfig(new StatConfig());
        ConfigManager.getInstance(app).getConfig().setServerUrl(server.getUrl());
        send(EVENTS, "{\"name\":\"open\"}");
        // Only the valid event arrives, and both queues end empty, so the bad rows did not stay
        // behind to block later uploads.
        assertEquals(1, events(0).size());
        assertEquals("open", events(0).get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, dao.queryEvents(50, new ArrayList<>(), EVENT_KEY).size());
        assertEquals(0, dao.queryCountableEvents(50, new ArrayList<>()).size());
    }

    @Test
    public void immediateEventIsSentAtOnce() {
        // The immediate action is sent in the same pass: one /nw/ne upload holding one event.
        send("anay_event_task_events_immediately", "{\"name\":\"buy\"}");
        assertEquals(1, server.received("/nw/ne").size());
        assertEquals("buy", events(0).get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void failedImmediateEventIsKeptAndSentWithTheBatchLater() throws IOException {
        // With the server down the immediate send fails. The event must then be kept under the
        // batched-event key, so the next batch sends it first, ahead of open.
        server.stop();
        send("anay_event_task_events_immediately", "{\"name\":\"buy\"}");
        assertEquals(1, dao.queryEvents(50, new ArrayList<>(), EVENT_KEY).size());

        // A new server on a new port; startServer also replaces the config, so the retry reaches
        // it.
        startServer();
        send(EVENTS, "{\"name\":\"open\"}");
        assertEquals(1, server.received("/nw/ne").size());
        assertEquals("buy", events(0).get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("open", events(0).get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void installReportIsSentOncePerDay() {
        // Two syncs on the same day must give one /ap/ct upload, carrying the app key.
        send("sync", "");
        send("sync", "");
        assertEquals(1, server.received("/ap/ct").size());
        assertEquals("test-key", received("/ap/ct").get(0).get("appKey").getAsString());

        // Backdating the stored install date by 24 hours makes the next sync report again.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        dao.putValue("db_install_task_install_date", String.valueOf(yesterday));
        send("sync", "");
        assertEquals(2, server.received("/ap/ct").size());

        // Today's local midnight, built by zeroing the hour, minute, second and millisecond, still
        // counts as today, so no third upload is expected.
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        dao.putValue("db_install_task_install_date", String.valueOf(midnight.getTimeInMillis()));
        send("sync", "");
        assertEquals(2, server.received("/ap/ct").size());
    }

    @Test
    public void processTimeIsReportedPerProcess() {
        // Two passes in one process give two /ap/rt uploads; the second record names this process,
        // has coldStart 0 and carries a duration.
        send("anay_progress_task_events", "");
        send("anay_progress_task_events", "");
        List<JsonObject> uploads = received("/ap/rt");
        assertEquals(2, uploads.size());
        JsonObject record = uploads.get(1).getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals(ProcessUtils.getProcessName(), record.get("processName").getAsString());
        assertEquals(0, record.get("coldStart").getAsInt());
        assertTrue(record.has("duration"));
    }

    @Test
    public void newUserAndDeviceInfoAreSentOnceAndRetriedAfterAFailure() throws IOException {
        // The first sync fails against a stopped server. After the restart, two more syncs must
        // send the new-user body and the device info exactly once each: the failure is retried,
        // and a success is not repeated.
        server.stop();
        send("sync", "");
        startServer();
        send("sync", "");
        send("sync", "");
        assertEquals(1, server.received("/nw/nn").size());
        assertEquals(1, server.received("/nw/nu").size());
        JsonObject newUser = received("/nw/nn").get(0);
        assertEquals("test-key", newUser.getAsJsonObject("deviceInfo").get("appKey").getAsString());
        assertEquals(1, newUser.getAsJsonArray("events").size());
        assertEquals("android35", received("/nw/nu").get(0).get("osVersion").getAsString());
    }

    @Test
    public void userPropertiesMergeKeyByKey() {
        // The second report overrides b and adds c, so the second upload must hold the merged map,
        // not only the new keys.
        send("anay_status_task_properties", "{\"values\":{\"a\":\"1\",\"b\":\"2\"}}");
        send("anay_status_task_properties", "{\"values\":{\"b\":\"3\",\"c\":\"4\"}}");
        List<String> uploads = server.received("/nw/np");
        assertEquals(2, uploads.size());
        assertEquals(JsonParser.parseString("{\"values\":{\"a\":\"1\",\"b\":\"3\",\"c\":\"4\"}}"),
                JsonParser.parseString(uploads.get(1)));

        // Sending back exactly the merged values changes nothing, so no third upload is expected.
        send("anay_status_task_properties", uploads.get(1));
        assertEquals(2, server.received("/nw/np").size());
    }

    @Test
    public void longDrainGoesInPagesOf50AndSchedulesTheRest() {
        // 101 * 50 + 29 = 5079 stored events, plus last, make 5080. The first pass must send 101
        // pages of 50, which is 5050 events ending at e5049.
        for (int i = 0; i < 101 * 50 + 29; i++) {
            dao.insertEvent("{\"name\":\"e" + i + "\"}", EVENT_KEY);
        }
        send(EVENTS, "{\"name\":\"last\"}");
        assertEquals(101, server.received("/nw/ne").size());
        assertEquals(50, events(100).size());
        assertEquals("e5049", events(100).get(49).getAsJsonObject().get("name").getAsString());

        // The rest is left to an alarm whose PendingIntent targets StatService. Running that
        // intent sends the 30 left (29 stored plus last) and leaves no further alarm.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StatService.class.getName(), retry.getComponent().getClassName());
        runService(retry);
        assertEquals(102, server.received("/nw/ne").size());
        assertEquals(30, events(101).size());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
