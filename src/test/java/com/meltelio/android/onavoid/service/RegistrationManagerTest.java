/*
 * Drives RegistrationManager instances from the factory injected into a BackgroundService against
 * local BackEndServer instances. RegisterCompleted events posted on that service's bus are counted
 * through the subscribed method. startServerAndPointAppAtIt starts each server, points the web API
 * URL at it and keeps it for tearDown. The tests check what a successful registration stores and
 * starts, that a later run registers again only when the stored specs differ, and that a refused
 * registration stays unregistered. In the retrying case, the manager is held in a timed wait until
 * it is interrupted.
 */
package com.meltelio.android.onavoid.service;

import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration against the back end's stand-in, by the RegistrationManager the factory injected
 * into BackgroundService makes.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {
    /**
     * Every server a test started, so tearDown can stop each one.
     */
    private final List<BackEndServer> servers = new ArrayList<BackEndServer>();
    /**
     * Number of RegisterCompleted events received by onRegisterCompleted.
     */
    private final AtomicInteger completed = new AtomicInteger();
    private SystemRepository repository;
    private ExtendSettings settings;
    private RegistrationManager.Factory factory;
    private ClientIdentity identity;

    @Before
    public void setUp() {
        repository = DaggerInjector.graph().get(SystemRepository.class);
        settings = DaggerInjector.graph().get(ExtendSettings.class);
        BackgroundService service = new BackgroundService();
        DaggerInjector.inject(service);
        factory = service.registrationManagerFactory;
        // Subscribes this test on the service's bus so onRegisterCompleted receives the manager's
        // events.
        service.bus.register(this);
        // The identity whose pid and secret are compared with what the server stored.
        identity = settings.identity().get();
    }

    @After
    public void tearDown() {
        for (BackEndServer server : servers) {
            server.stop();
        }
    }

    @Subscribe
    public void onRegisterCompleted(RegistrationManager.RegisterCompleted event) {
        completed.incrementAndGet();
    }

    private BackEndServer startServerAndPointAppAtIt() throws IOException {
        BackEndServer server = new BackEndServer().start(0);
        servers.add(server);
        repository.setWebApiUrl(server.getBaseUrl());
        return server;
    }

    @Test
    public void registersStoresNameAndProxyAndReportsCompleted() throws Exception {
        BackEndServer server = startServerAndPointAppAtIt();

        RegistrationManager manager = factory.create(false);
        // Runs on the test thread, so every assertion below sees the finished run.
        manager.run();

        // The server stored the app's secret under the app's pid.
        assertEquals(identity.secret, server.getDevice(identity.publicId).secret);
        assertEquals(server.getDevice(identity.publicId).friendlyName, settings.friendlyName().get());
        // The proxy host and port stored in the repository are the ones the server handed out.
        assertEquals(BackEndServer.getHost(), repository.getProxyHost());
        assertEquals(server.getProxyPort(), repository.getProxyPort());
        assertTrue(repository.isCompressionEnabled());
        assertTrue(manager.isRegistered());
        // The override URL is the server's base URL plus its events path.
        assertEquals(server.getBaseUrl() + BackEndServer.MARAUDER_EVENTS_PATH, settings.marauderOverrideURL().get().get());
        assertEquals(1, completed.get());
        // Registration also started LocalVpnService with the VPN_START action.
        Intent vpnStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), vpnStart.getComponent().getClassName());
        assertEquals("VPN_START", vpnStart.getAction());
    }

    @Test
    public void registeredDeviceRegistersAgainOnlyWhenItsSpecsChanged() throws Exception {
        BackEndServer server = startServerAndPointAppAtIt();
        factory.create(false).run();

        // A second run with unchanged specs must not register again: the count stays 1 and no
        // second event is posted.
        factory.create(false).run();
        assertEquals(1, server.getDevice(identity.publicId).getRegistrationCount());
        assertEquals(1, completed.get());

        AndroidSpecs older = new AndroidSpecs(RuntimeEnvironment.getApplication());
        older.put(AndroidSpecs.AndroidSpecsKey.model, "an older model");
        // The stored specs now differ from the device's in the model only, which is enough to
        // trigger a new registration.
        repository.setRegisteredSpecs(older);
        factory.create(false).run();
        assertEquals(2, server.getDevice(identity.publicId).getRegistrationCount());
        assertEquals(2, completed.get());
        // After registering again, the stored specs equal the device's current ones.
        assertEquals(new AndroidSpecs(RuntimeEnvironment.getApplication()), repository.getRegisteredSpecs());
    }

    @Test
    public void refusedRegistrationWaitsToRetryAndAnInterruptStopsIt() throws Exception {
        BackEndServer refusing = startServerAndPointAppAtIt();
        // The pid now belongs to another secret on the server, so the app's registration is
        // refused.
        takePid(refusing, identity.publicId);

        // Without retrying, a refusal ends the run unregistered.
        RegistrationManager once = factory.create(false);
        once.run();
        assertFalse(once.isRegistered());
        assertFalse(repository.isCompressionEnabled());
        assertEquals(0, completed.get());

        // Retrying, the refused attempt waits for the next one; an interrupt ends the wait and
        // the run, still unregistered.
        Thread retrying = new Thread(factory.create(true));
        // A daemon thread, so it cannot keep the test JVM running if it never ends.
        retrying.setDaemon(true);
        retrying.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Polls up to 20 seconds for the thread to reach TIMED_WAITING.
        while (retrying.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, retrying.getState());

        retrying.interrupt();
        // After the interrupt, the thread must end within 20 seconds, and still no registration
        // may be recorded or completion posted.
        retrying.join(20000);
        assertFalse(retrying.isAlive());
        assertFalse(once.isRegistered());
        assertEquals(0, completed.get());
    }

    /**
     * Registers the pid with another secret, so the server refuses the app's registration.
     */
    private static void takePid(BackEndServer server, String pid) throws IOException {
        URL url = new URL(server.getBaseUrl() + BackEndServer.REGISTER_PATH + "?pid=" + pid + "&secret=someone-else");
        // Connects directly, without any default proxy, to the server under test.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Minimal specs body; only the pid and the other secret matter to the refusal.
            out.write("{\"device_specs\": {}}".getBytes("UTF-8"));
        }
        // A 200 response shows the server accepted the foreign registration.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
