/*
 * Tests BackgroundService under Robolectric against a local BackEndServer. Each test resets the
 * process-wide statics, starts the server and registers a receiver that records every force-sync
 * broadcast's boolean result in syncResults. It then starts the service and waits until it has
 * registered. forceSync sends one force-sync start and polls until a result arrives. One test
 * checks the identity, the name and the logged start event that registration and init leave
 * behind; the other stops the server before syncing, so the result is false.
 */
package com.meltelio.android.onavoid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The background service sets up the global tables, registers with the back end and
 * broadcasts the result of a forced sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * The application context that the receiver is registered on and that force-sync intents are
     * sent from.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Results in broadcast order, appended when the main looper is idled inside await; each test
     * makes one force sync, so it reads index 0.
     */
    private final List<Boolean> syncResults = new ArrayList<Boolean>();
    private BackEndServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before the service starts, or globalStateInitialized and the cached tables
        // would still belong to an earlier test's application.
        BackgroundWork.freshProcess();
        // The server listens on an ephemeral port, and the app's web API URL is pointed at it
        // before any request is made.
        server = BackgroundWork.startBackEnd();
        // Registered before the service starts, so no broadcast is missed; an intent without the
        // extra reads as false.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncResults.add(intent.getBooleanExtra(BackgroundService.FORCE_SYNC_RESULT_EXTRA, false));
            }
        }, BackgroundService.createForceSyncIntentFilter());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSetsUpRegistersAndForceSyncBroadcastsItsResult() throws Exception {
        // Returns only once the server holds exactly one device and compression is enabled, so the
        // assertions below see a finished registration.
        ServiceController<BackgroundService> service = BackgroundWork.startRegistered(server);

        // Index 0 is the single device that startRegistered waited for.
        Device device = server.getDevices().get(0);
        ExtendSettings settings = DaggerInjector.graph().get(ExtendSettings.class);
        assertEquals(settings.identity().get().publicId, device.pid);
        assertEquals(device.friendlyName, settings.friendlyName().get());
        assertTrue(SystemRepository.getInstance().isIdentityRegistered());
        // init tracks its start in the ui_events table that setupGlobalState configured.
        BackgroundWork.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A missing row gives null, which is not equal to "false", so the poll keeps
                // waiting until init has written its event.
                return "false".equals(backgroundServiceUiEventParams());
            }
        });

        forceSync(service);
        // The first and only broadcast must carry true, and the stored last sync time shows the
        // successful sync was recorded.
        assertEquals(true, syncResults.get(0));
        assertTrue(SystemRepository.getInstance().getLastSyncTime() > 0);
    }

    @Test
    public void forceSyncBroadcastsFalseWhenTheSyncFails() throws Exception {
        ServiceController<BackgroundService> service = BackgroundWork.startRegistered(server);
        // The device is already registered, so only the sync's request meets the stopped server
        // and fails.
        server.stop();

        forceSync(service);
        assertEquals(false, syncResults.get(0));
    }

    /** Asks for a sync as the app's screens do; the service gets the intent and answers once. */
    private void forceSync(ServiceController<BackgroundService> service) throws Exception {
        // Clearing the record of started services makes getNextStartedService return the
        // force-sync intent, not the start from startRegistered.
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        shadowApp.clearStartedServices();
        BackgroundService.sendIntentToForceSync(app);
        // Start id 2 follows the id 1 that startRegistered used.
        service.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
        BackgroundWork.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Delivery happens while await idles the main looper between polls.
                return !syncResults.isEmpty();
            }
        });
    }

    private static String backgroundServiceUiEventParams() {
        // Returns the params of the first matching row, or null when init has not logged it yet;
        // the cursor is closed even if reading throws.
        Cursor c = ExtendDatabaseWrapper.getInstance().getDatabase().rawQuery(
                "SELECT params FROM ui_events WHERE element = ? AND event = ?",
                new String[] {"BACKGROUND_SERVICE", "CUSTOM_ACTION"});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
