/*
 * Runs each back-end service as the app starts it: a static helper or a settings change queues an
 * intent, startedService takes the latest one for that class from ShadowApplication, build creates
 * the IntentService with it, and handleIntent runs it on the test thread. setUp starts a
 * BackEndServer on a free port and points SystemRepository's web API URL at it; tearDown stops it.
 * pointAppAtAClosedPort moves the URL to a port nothing listens on, so a test first checks that a
 * failed request changes nothing, then points back at the server and checks the success. The
 * memory shadow, registered through @Config, gives the ping the process memory entry it reads.
 */
package com.meltelio.android.onavoid.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.ConfigChangeUploaderService;
import com.meltelio.android.common.service.PingIntentService;
import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.common.service.experiment.ExperimentIntentServiceBase.RequestTrigger;
import com.meltelio.android.common.storage.AnalyticsTable;
import com.meltelio.android.common.storage.EventBaseTable;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.ConfigChange;
import com.meltelio.stubs.server.ReceivedEvent;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services that talk to the back end, each run with the intent the app starts it with, against
 * the back end's stand-in: ping, table sync, config change upload and experiments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackEndServicesTest.ShadowMemoryActivityManager.class)
public class BackEndServicesTest {

    /**
     * Robolectric's ActivityManager gives no per-process memory info; the ping reads one entry.
     */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One empty MemoryInfo whatever pids are asked for, so reading entry 0 works.
            return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
        }
    }

    private Application application;
    private SystemRepository repository;
    private ExtendSettings settings;
    private BackEndServer server;
    /**
     * The identity's public id, the key under which the server files received events, config
     * changes and experiment requests.
     */
    private String pid;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        repository = DaggerInjector.graph().get(SystemRepository.class);
        settings = DaggerInjector.graph().get(ExtendSettings.class);
        pid = settings.identity().get().publicId;
        // Port 0 lets the system pick a free port, which getBaseUrl then carries.
        server = new BackEndServer().start(0);
        repository.setWebApiUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------- ping

    private void setUpPhone() {
        // The ping reports this value as android_id, which the ping test checks.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // A SIM on its home network (Robolectric's telephony answers null).
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimOperatorName("Home Mobile");
        telephony.setSimOperator("310260");
        telephony.setSimCountryIso("us");
        telephony.setNetworkOperatorName("Home Mobile");
        telephony.setNetworkOperator("310260");
        // SIM and network carry the same operator values.
        telephony.setNetworkCountryIso("us");
    }

    @Test
    public void pingNowSendsTheUserPingAndSetsLastPingTime() throws Exception {
        setUpPhone();
        // pingNow only queues the intent; startedService takes it and handleIntent runs it.
        PingIntentService.pingNow(application, ExtendPingIntentService.class);
        build(ExtendPingIntentService.class, startedService(ExtendPingIntentService.class)).handleIntent();

        // The ping's completion is seen through lastPingTime, which awaitPingAfter polls; a bound
        // one minute back accepts any time written during the test.
        awaitPingAfter(DateTime.now().minusMinutes(1));
        List<ReceivedEvent> pings = server.getReceivedEvents(pid, "user_ping");
        assertEquals(1, pings.size());
        assertEquals(pid, pings.get(0).extra.get("public_id"));
        assertEquals("a1b2c3d4e5f6", pings.get(0).extra.get("android_id"));
        // An extra the app adds to the ping, compared as the double 100.0.
        assertEquals(100.0, pings.get(0).extra.get("compression_max_cache_size_mb")); // an app extra
    }

    @Test
    public void scheduledPingIsSentOnlyAfterTermsAreAcceptedAndWhenDue() throws Exception {
        setUpPhone();
        // A plain intent with no extras; the three calls run on one service instance.
        IntentServiceController<ExtendPingIntentService> ping =
                build(ExtendPingIntentService.class, new Intent(application, ExtendPingIntentService.class));
        ping.handleIntent(); // terms not accepted yet
        settings.acceptedTermsOfServiceIdentifier().set("tos-1");
        settings.lastPingTime().set(DateTime.now().minusMinutes(10));
        ping.handleIntent(); // pinged lately
        DateTime sixHoursAgo = DateTime.now().minusHours(6);
        // Replaces the ten-minutes-ago value, so lastPingTime passes the later bound of five hours
        // ago only if the third call pinged and rewrote it; the count of 1 shows the first two
        // sent nothing.
        settings.lastPingTime().set(sixHoursAgo);
        ping.handleIntent(); // due

        awaitPingAfter(sixHoursAgo.plusHours(1));
        assertEquals(1, server.getReceivedEvents(pid, "user_ping").size());
    }

    private void awaitPingAfter(DateTime time) throws InterruptedException {
        // Polls for up to 20 seconds; if the time never passes the bound, the assertion fails, and
        // get().get() throws if nothing was stored.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(settings.lastPingTime().get().isPresent() && settings.lastPingTime().get().get().isAfter(time))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(settings.lastPingTime().get().get().isAfter(time));
    }

    // ---------------------------------------------------------------- table sync

    @Test
    public void tableSyncSendsUnsyncedAnalyticsRowsOnceTheyAreAcceptedAndMarksThemSynced() throws Exception {
        // syncNow queues the intent; the built service's analyticsTable is then filled directly.
        TableSyncSchedulerService.syncNow(application, ExtendTableSyncSchedulerService.class);
        IntentServiceController<ExtendTableSyncSchedulerService> tableSync =
                build(ExtendTableSyncSchedulerService.class, startedService(ExtendTableSyncSchedulerService.class));
        AnalyticsTable analytics = tableSync.get().analyticsTable;
        // A row stamped at 1400000000000 ms with screen overview in its extra, both checked on the
        // server's side.
        analytics.addEvent(new EventBaseTable.EventFields(new Instant(1400000000000L), 5, "screen_shown", "{\"screen\":\"overview\"}"));

        pointAppAtAClosedPort();
        tableSync.handleIntent();
        // The upload to the closed port fails, so the row stays unsynced.
        assertEquals(1, unsynced(analytics, "screen_shown"));

        repository.setWebApiUrl(server.getBaseUrl());
        tableSync.handleIntent();
        // Once the server takes the row it is marked synced; the third run must not send it again,
        // so the server holds exactly one.
        assertEquals(0, unsynced(analytics, "screen_shown"));
        tableSync.handleIntent();
        List<ReceivedEvent> shown = server.getReceivedEvents(pid, "screen_shown");
        assertEquals(1, shown.size());
        assertEquals(1400000000000L, shown.get(0).timeMillis);
        assertEquals("overview", shown.get(0).extra.get("screen"));
    }

    /**
     * Unsynced rows of one event type (the app adds rows of its own, such as setting changes).
     */
    private static int unsynced(AnalyticsTable analytics, String eventType) {
        int count = 0;
        for (SyncableRow row : analytics.getAllUnsynchedRows()) {
            // Each unsynced row is cast to EventBaseTable.Row to read its event type.
            count += ((EventBaseTable.Row) row).eventType.equals(eventType) ? 1 : 0;
        }
        return count;
    }

    // ---------------------------------------------------------------- config changes

    @Test
    public void acceptedTermsAreUploadedOnceTheBackEndTakesThem() throws Exception {
        // With the URL on a closed port, the first upload fails and the server records no change.
        pointAppAtAClosedPort();
        settings.acceptedTermsOfServiceIdentifier().set("tos-2014-07-21");
        // Taken once and reused; each build creates a new service instance from it.
        Intent intent = startedService(ConfigChangeUploaderService.class);
        build(ConfigChangeUploaderService.class, intent).handleIntent();
        assertTrue(server.getConfigChanges(pid).isEmpty());

        repository.setWebApiUrl(server.getBaseUrl());
        build(ConfigChangeUploaderService.class, intent).handleIntent();
        // Two runs against the server; the accepted identifier must appear exactly once, so the
        // second run does not send it again.
        build(ConfigChangeUploaderService.class, intent).handleIntent();

        List<Object> accepted = new ArrayList<Object>();
        for (ConfigChange change : server.getConfigChanges(pid)) {
            if (change.key.equals("accept_tos_pp")) {
                // The change's value is a map carrying the terms identifier.
                accepted.add(((Map<?, ?>) change.value).get("identifier"));
            }
        }
        assertEquals(Collections.singletonList("tos-2014-07-21"), accepted);
    }

    // ---------------------------------------------------------------- experiments

    @Test
    public void experimentsAreStoredKeptWhenAFetchFailsAndReplacedByTheNextOne() throws Exception {
        // The server's experiment: group blue_group, parameter color set to blue.
        server.addExperiment("overview_colors", "blue_group", ImmutableMap.of("color", "blue"));
        // The user_action trigger travels with the request, as checked below.
        ExtendExperimentIntentService.getExperimentsNow(application, RequestTrigger.user_action);
        build(ExtendExperimentIntentService.class, startedService(ExtendExperimentIntentService.class)).handleIntent();

        assertEquals(pid, server.getExperimentRequests().get(0).pid);
        assertEquals("user_action", server.getExperimentRequests().get(0).trigger);
        JsonObject experiment = storedExperiments().getAsJsonObject("overview_colors");
        assertEquals("blue_group", experiment.get("group").getAsString());
        assertEquals("blue", experiment.getAsJsonObject("params").getAsJsonObject("color").get("value").getAsString());

        // A plain intent with no trigger extra, for which the server records a null trigger.
        Intent alarm = new Intent(application, ExtendExperimentIntentService.class);
        pointAppAtAClosedPort();
        build(ExtendExperimentIntentService.class, alarm).handleIntent();
        // A failed fetch leaves the stored experiments as they were.
        assertTrue(storedExperiments().has("overview_colors"));

        repository.setWebApiUrl(server.getBaseUrl());
        // The server now offers only second; the stored JSON is replaced as a whole, not merged.
        server.getExperiments().remove("overview_colors");
        server.addExperiment("second", "b", ImmutableMap.<String, String>of());
        build(ExtendExperimentIntentService.class, alarm).handleIntent();
        assertFalse(storedExperiments().has("overview_colors"));
        assertEquals("b", storedExperiments().getAsJsonObject("second").get("group").getAsString());
        assertNull(server.getExperimentRequests().get(1).trigger);
    }

    private JsonObject storedExperiments() {
        // get().get() throws if no experiments are stored.
        return new JsonParser().parse(settings.experimentsJson().get().get()).getAsJsonObject();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The latest intent the app started the service with.
     */
    private Intent startedService(Class<? extends IntentService> serviceClass) {
        Intent intent = null;
        // Drains the whole started-service queue, keeping the last match; intents for other
        // services are dropped, so a later call will not find them.
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(serviceClass.getName())) {
                intent = started;
            }
        }
        // Fails if the app started no such service.
        assertNotNull(intent);
        return intent;
    }

    private static <T extends IntentService> IntentServiceController<T> build(Class<T> serviceClass, Intent intent) {
        // create() runs onCreate only; handleIntent must be called to run the intent.
        return Robolectric.buildIntentService(serviceClass, intent).create();
    }

    private void pointAppAtAClosedPort() throws Exception {
        // A loopback socket bound to a free port; its number is taken, then the socket closed, so
        // connections to that port are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Uses the server's host, so only the port differs from the working URL.
        repository.setWebApiUrl("http://" + BackEndServer.getHost() + ":" + closed.getLocalPort());
        closed.close();
    }
}
