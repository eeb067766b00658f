/*
 * Tests the path from proxied traffic to stored savings. setUp starts a local BackEndServer and a
 * loopback HTTP origin serving PAGE, and registers once so the repository holds a proxy host and
 * port. It also records force-sync broadcasts and creates the service without starting it.
 * browseThroughTheProxy fetches the page through that proxy with the pid and app headers and waits
 * until the ledger has counted it. forceSync sends a force-sync start and returns the one
 * broadcast it caused, and savingsRows reads app_savings back as strings. The tests combine these
 * to check stored counts, failed syncs, repeated syncs, roaming trips and a trip without stats.
 */
package com.meltelio.android.onavoid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.SavingsParser;
import com.meltelio.android.common.client.event.Event;
import com.meltelio.android.common.client.event.EventFactory;
import com.meltelio.android.common.client.event.EventNotificationActiveQueue;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.CompressionProxy;
import com.meltelio.stubs.server.NotifiedEvent;
import com.meltelio.stubs.server.SavingsLedger;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Client sync: traffic through the stand-in's compression proxy, then BackgroundService's force
 * sync stores what the back end counted in app_savings and broadcasts the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSyncTest {
    /**
     * The app name that the proxy header sends and that the ledger and the app_savings query are
     * keyed by.
     */
    private static final String APP = "com.example.browser";
    /**
     * 1500 copies of a 30-byte line give 45,000 bytes; the repetition lets gzip shrink it, which
     * the bytes-after checks rely on.
     */
    private static final byte[] PAGE = Strings.repeat("<p>saving data on the way</p>\n", 1500).getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SystemRepository repository = DaggerInjector.graph().get(SystemRepository.class);
    /**
     * The pid sent in the proxy header and used to look up the server's ledger, trips and notified
     * events.
     */
    private final String pid = DaggerInjector.graph().get(ExtendSettings.class).identity().get().publicId;
    /**
     * forceSync reads the entry at the size it saw before its start, so each call returns only its
     * own result.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
    private BackEndServer server;
    private HttpServer origin;
    private ServiceController<BackgroundService> service;
    /**
     * Incremented before every startCommand, so each start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new BackEndServer().start(0);
        repository.setWebApiUrl(server.getBaseUrl());
        // Bound to loopback on an ephemeral port; each response declares PAGE.length as its
        // content length.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/page", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        origin.start();
        // This instance is never started; it only supplies the injected registration manager
        // factory.
        BackgroundService injected = new BackgroundService();
        DaggerInjector.inject(injected);
        // One non-retrying registration on the test thread, which sets the proxy host and port
        // before any traffic.
        injected.registrationManagerFactory.create(false).run();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra(BackgroundService.FORCE_SYNC_RESULT_EXTRA, false));
            }
        }, BackgroundService.createForceSyncIntentFilter());
        // Created but not started; each test's startCommand calls drive it.
        service = Robolectric.buildService(BackgroundService.class).create();
    }

    @After
    public void tearDown() {
        origin.stop(0);
        server.stop();
    }

    @Test
    public void forceSyncStoresTheProxysCountAndBroadcastsTheResult() throws Exception {
        browseThroughTheProxy();

        assertTrue(forceSync());
        // The bytes the proxy sent after compression; below 45,000 because the page compresses.
        long after = server.getLedger().getBytesAfter(pid, APP);
        assertTrue(after < PAGE.length);
        // home trip, domestic plan, bytes before and after
        assertEquals(Collections.singletonList("0 0 " + PAGE.length + " " + after), savingsRows());
        assertTrue(repository.getLastSyncTime() > 0);
    }

    @Test
    public void failedSyncStoresNothingAndEachPeriodIsStoredOnce() throws Exception {
        browseThroughTheProxy();
        // Binding and then closing an ephemeral port gives a URL with no listener, so the sync
        // fails at connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        repository.setWebApiUrl("http://" + BackEndServer.getHost() + ":" + closed.getLocalPort());
        closed.close();
        assertFalse(forceSync());
        assertEquals(0, savingsRows().size());
        // A failed sync stores no rows and leaves the last sync time at 0.
        assertEquals(0, repository.getLastSyncTime());

        repository.setWebApiUrl(server.getBaseUrl());
        // Two syncs of the same counted traffic leave one row, so a period already stored is not
        // added again.
        assertTrue(forceSync());
        assertTrue(forceSync());
        assertEquals(1, savingsRows().size());

        browseThroughTheProxy();
        assertTrue(forceSync());
        // Sums bytes_before over the app's rows, so the check holds whether the second page joined
        // the first row or made a new one: 2 × 45,000 = 90,000.
        long before = 0;
        for (String row : savingsRows()) {
            before += Long.parseLong(row.split(" ")[2]);
        }
        assertEquals(2L * PAGE.length, before);
    }

    @Test
    public void trafficDuringARoamingTripIsStoredAsRoaming() throws Exception {
        Event started = new EventFactory(context, repository).createEvent(Event.EventType.RoamingStarted);
        // Queued with the application context; the service's start sends it to the back end.
        EventNotificationActiveQueue.getInstance(context).addEvent(started);
        service.startCommand(0, ++startId); // its start runs the event queue
        long deadline = System.currentTimeMillis() + 20000;
        // Polls up to 20 seconds without idling the looper, until the server reports the event as
        // notified.
        while (!notified(started) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(notified(started));

        browseThroughTheProxy();
        assertTrue(forceSync());

        List<SavingsLedger.RoamingTrip> trips = server.getRoamingTrips(pid);
        // The newest trip the server recorded for this pid, which the RoamingStarted event opened.
        int tripId = trips.get(trips.size() - 1).tripId;
        // Expected row: that trip id, data plan 1, 45,000 bytes before, and the ledger's bytes
        // after.
        assertEquals(Collections.singletonList(tripId + " 1 " + PAGE.length + " " + server.getLedger().getBytesAfter(pid, APP)),
                savingsRows());
    }

    @Test
    public void aTripWithoutStatsLeavesTheOtherTripsSavings() throws Exception {
        // Trip "7" has only a roaming flag and no stats, while trip "0" has stats for APP, so the
        // single entry shows that the stat-less trip neither adds an entry nor removes trip 0's.
        List<SavingsParser.AppSavingsEntry> entries = SavingsParser.appSavingsEntriesFromServerStatsResponse(
                "{\"trips\": {\"7\": {\"roaming\": true}, \"0\": {\"stats\": {\"x20150302\": {\"" + APP + "\": {\"b\": 10, \"a\": 4}}}}}}");
        assertEquals(1, entries.size());
        assertEquals(APP, entries.get(0).appName);
    }

    private boolean notified(Event event) {
        for (NotifiedEvent notified : server.getNotifiedEvents(pid)) {
            // An event counts only when its id, type and time in seconds all match.
            if (notified.id == event.id && notified.type == event.event && notified.eventTimeSeconds == event.event_time) {
                return true;
            }
        }
        return false;
    }

    /**
     * A GET, with the app's pid, through the compression proxy registration gave; returns once the
     * back end has counted it.
     */
    private void browseThroughTheProxy() throws Exception {
        // A snapshot of the bytes already counted, so the wait below also works on a second
        // browse, when the ledger already holds the first page.
        long counted = server.getLedger().getBytesBefore(pid, APP);
        // The proxy address that registration stored in the repository.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(repository.getProxyHost(), repository.getProxyPort()));
        URL url = new URL("http://" + BackEndServer.getHost() + ":" + origin.getAddress().getPort() + "/page");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setRequestProperty(CompressionProxy.PID_HEADER, pid);
        connection.setRequestProperty(CompressionProxy.APP_HEADER, APP);
        // Accepting gzip lets the proxy compress the page, which makes bytes after smaller than
        // bytes before.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body so that the full response passes through the proxy.
            while (in.read() != -1) {
                // drain
            }
        }
        long deadline = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds; the assertion then fails if the count fell short or went past
        // one page.
        while (server.getLedger().getBytesBefore(pid, APP) < counted + PAGE.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(counted + PAGE.length, server.getLedger().getBytesBefore(pid, APP));
    }

    private boolean forceSync() throws InterruptedException {
        int before = results.size();
        // An explicit intent with FORCE_SYNC_EXTRA set, delivered under the next start id.
        service.withIntent(new Intent(context, BackgroundService.class).putExtra(BackgroundService.FORCE_SYNC_EXTRA, true))
                .startCommand(0, ++startId);
        long deadline = System.currentTimeMillis() + 30000;
        // Idles the main looper between polls so the broadcast reaches the receiver; it waits up
        // to 30 seconds.
        while (results.size() == before && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Exactly one new result must arrive; a second broadcast within the wait would fail this
        // assertion.
        assertEquals(before + 1, results.size());
        return results.get(before);
    }

    /**
     * The app's rows as "trip_id data_plan_id bytes_before bytes_after".
     */
    private List<String> savingsRows() {
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = ExtendDatabaseWrapper.getInstance().getReadableDatabase().rawQuery(
                "SELECT trip_id, data_plan_id, bytes_before, bytes_after FROM app_savings WHERE app_name = ?", new String[] {APP})) {
            while (cursor.moveToNext()) {
                // Each column is read as a long and joined by spaces, matching the strings the
                // tests build.
                rows.add(cursor.getLong(0) + " " + cursor.getLong(1) + " " + cursor.getLong(2) + " " + cursor.getLong(3));
            }
        }
        return rows;
    }
}
