/*
 * Builds LocalVpnService under Robolectric and checks its connect and disconnect paths: start and
 * stop intents, network callbacks, revoke, destroy, a taken proxy port, the approval notification
 * when consent is missing, and the cache binder. create registers a receiver that appends each VPN
 * state broadcast to states, and awaitState polls the last entry while idling the main looper,
 * because the tunnel and its threads work off the main thread. Intents the service sends itself
 * are only recorded by the shadow application; deliverSentIntent hands them to onStartCommand, so
 * each send call in a test is followed by it. The cache factory's static instance is reset around
 * each test, and tearDown waits for Disconnected after destroying.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.meltelio.android.common14.monitor.NetworkStateMonitor;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.proxy.TcpProxyServer;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCache;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheFactory;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheProxyServer;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VPN service: turning the tunnel and its proxies on and off, the network rules that decide
 * it, the approval notification, and the cache service its binder offers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    /**
     * The six thread classes a connected VPN runs: the start test expects each alive, the stop
     * test none.
     */
    private static final List<Class<?>> VPN_THREADS = Arrays.<Class<?>>asList(VpnWatchdogThread.class,
            ErrorCollectorThread.class, TcpProxyServer.class, HttpCacheProxyServer.class,
            UdpHookHandler.class, TunPacketHandler.class);

    private Application app;
    private SystemRepository repository;
    private ServiceController<LocalVpnService> controller;
    /**
     * Written by the receiver create registers and read by lastState, which locks the list so its
     * size and get see the same contents.
     */
    private final List<LocalVpnService.VpnState> states =
            Collections.synchronizedList(new ArrayList<LocalVpnService.VpnState>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        repository = SystemRepository.getInstance();
        // Also reset here so a cache left by an earlier test class is not reused.
        resetCacheFactory();
    }

    @After
    public void tearDown() throws Exception {
        // Null when no service was created or the test destroyed it itself.
        if (controller != null) {
            // Destroying queues a disconnect behind any pending work; wait for its broadcast.
            states.clear();
            controller.destroy();
            awaitState(LocalVpnService.VpnState.Disconnected);
        }
        resetCacheFactory();
    }

    @Test
    public void vpnStartConnectsAndVpnStopDisconnects() throws Exception {
        // A null prepare result means VpnService.prepare returns no consent intent, so the VPN may
        // start.
        ShadowVpnService.setPrepareResult(null);
        // Not registered yet, so the mobile network seen at creation does not connect.
        LocalVpnService service = create();
        // Registered only after creation, so the start intent below is what connects.
        repository.setIdentityRegistered();

        LocalVpnService.sendVpnStartIntent(app);
        // The start intent is only recorded until delivered here.
        deliverSentIntent();
        awaitState(LocalVpnService.VpnState.Connected);

        assertTrue(service.isConnected());
        assertTrue(repository.getIsVpnConnected());
        assertEquals(new HashSet<Class<?>>(VPN_THREADS), liveVpnThreads());

        LocalVpnService.sendVpnStopIntent(app);
        deliverSentIntent();
        awaitState(LocalVpnService.VpnState.Disconnected);

        assertFalse(service.isConnected());
        assertFalse(repository.getIsVpnConnected());
        assertTrue(liveVpnThreads().isEmpty());
        // 1337 is the TCP proxy's port; both ports being free shows stopping closed the proxies'
        // listening sockets.
        assertFalse(portInUse(1337));
        assertFalse(portInUse(HttpCacheProxyServer.LISTEN_PORT));
    }

    @Test
    public void mobileAtCreationConnectsAndRevokeDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        repository.setIdentityRegistered();
        // Robolectric's active network is mobile: creation's first network callback connects.
        LocalVpnService service = create();
        awaitState(LocalVpnService.VpnState.Connected);

        // Called directly, as the system does when the VPN permission is withdrawn.
        service.onRevoke();
        awaitState(LocalVpnService.VpnState.Disconnected);
        assertFalse(service.isConnected());
        assertFalse(repository.getIsVpnConnected());
    }

    @Test
    public void wifiDisconnectsUnlessCompressingOnWifi() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        repository.setIdentityRegistered();
        // WiFi at creation, so the service starts disconnected.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        LocalVpnService service = create();

        // The network monitor's callbacks, called on this service alone: a broadcast would also
        // reach the services that other tests leave undestroyed.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        service.onConnectedToMobile();
        awaitState(LocalVpnService.VpnState.Connected);

        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        service.onConnectedToWifi();
        awaitState(LocalVpnService.VpnState.Disconnected);

        // Compressing on WiFi, as the settings turn it on: the VPN starts on WiFi and stays.
        repository.setShouldCompressOnWifi(true);
        LocalVpnService.sendVpnStartIntent(app);
        deliverSentIntent();
        awaitState(LocalVpnService.VpnState.Connected);
        service.onConnectedToWifi();
        // Gives a wrongful disconnect time to happen and be broadcast; the last state staying
        // Connected shows none did.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(LocalVpnService.VpnState.Connected, lastState());
        assertTrue(service.isConnected());
    }

    @Test
    public void withoutConsentTheApprovalNotificationShows() throws Exception {
        repository.setIdentityRegistered();
        // VpnService.prepare() asks for consent: mobile is up, so the VPN is wanted but can't start.
        create();
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(NotificationIds.VPN_CONFIRM_NOTIFICATION_ID);
        assertNotNull(notification);
        // The title is compared with the resource string, not a literal.
        assertEquals(app.getString(R.string.vpn_reconnect_notification_header),
                shadowOf(notification).getContentTitle().toString());
        assertFalse(repository.getIsVpnConnected());

        // Turning off "notify when savings are off" hides it at the next update.
        repository.setShouldNotifyWhenSavingsAreOff(false);
        LocalVpnService.sendUpdateNotificationIntent(app);
        // With the setting off, the update removes the notification.
        deliverSentIntent();
        assertNull(shadowOf(notifications).getNotification(NotificationIds.VPN_CONFIRM_NOTIFICATION_ID));
    }

    @Test
    public void aDestroyedServiceNoLongerFollowsTheNetwork() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        create();
        controller.destroy();
        // Nulled so tearDown does not destroy the same service again.
        controller = null;
        awaitState(LocalVpnService.VpnState.Disconnected);

        // Mobile comes up without consent: a listening service would show the approval notification.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        // Delivered synchronously, so a receiver still registered would already have acted before
        // the check below.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(NetworkStateMonitor.ACTION_CONNECTED_TO_MOBILE));
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(NotificationIds.VPN_CONFIRM_NOTIFICATION_ID));
    }

    @Test
    public void packetsAreLoggedInTheAppsOwnFiles() throws Exception {
        // Any bytes will do; the check is only that meltelio.cap in the app's files directory is
        // no longer empty.
        PacketLogger.log(new byte[] {0x45, 0, 0, 20}, true);
        assertTrue(new File(app.getFilesDir(), "meltelio.cap").length() > 0);
    }

    @Test
    public void aVpnThatFailedToStartConnectsOnTheNextStart() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        LocalVpnService service = create();
        repository.setIdentityRegistered();
        // The TCP proxy's port is taken, so the watchdog ends on its own.
        try (ServerSocket taken = new ServerSocket(1337)) {
            LocalVpnService.sendVpnStartIntent(app);
            deliverSentIntent();
            awaitState(LocalVpnService.VpnState.Disconnected);
            assertFalse(service.isConnected());
        }

        // A start after the failed one must still connect.
        LocalVpnService.sendVpnStartIntent(app);
        deliverSentIntent();
        awaitState(LocalVpnService.VpnState.Connected);
    }

    @Test
    public void binderReportsClearsAndResizesTheCache() throws Exception {
        LocalVpnService service = create();
        ICacheService cacheService = ICacheService.Stub.asInterface(
                service.onBind(new Intent(app, LocalVpnService.class)));
        HttpCache cache = HttpCacheFactory.getDefault(app);
        String url = "http://example.test/picture";
        // The body alone is 10000 bytes, so the reported size must be at least that.
        put(cache, url, 10000);
        assertTrue(cacheService.getActualSizeInBytes() >= 10000);

        // 1048576 bytes is far above the 10000 stored, so the entry stays.
        cacheService.setMaxCacheSizeBytes(1024 * 1024);
        assertEquals(1024 * 1024, cacheService.getMaxSizeInBytes());
        assertNotNull("a size that fits keeps the entries", cache.getCachedInputStream(url));
        assertTrue(cacheService.clearCache());
        assertEquals(0, cacheService.getActualSizeInBytes());
        assertNull(cache.getCachedInputStream(url));

        // A size below what is stored trims at once.
        put(cache, url, 10000);
        // 5000 is below the 10000-byte entry, so the entry cannot fit and is removed.
        cacheService.setMaxCacheSizeBytes(5000);
        assertTrue(cacheService.getActualSizeInBytes() <= 5000);
        assertNull(cache.getCachedInputStream(url));
    }

    private LocalVpnService create() {
        controller = Robolectric.buildService(LocalVpnService.class).create();
        // Drops intents sent during onCreate, so getNextStartedService returns only those the test
        // sends.
        shadowOf(app).clearStartedServices();
        // Registered after onCreate's own "disconnected" broadcast, which is not recorded.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((LocalVpnService.VpnState) intent.getSerializableExtra(LocalVpnService.VPN_STATE_EXTRA));
            }
        }, LocalVpnService.createVpnStateChangeFilter());
        return controller.get();
    }

    /** Hands the service the intent the app last sent it, as the system would. */
    private void deliverSentIntent() {
        // Flags 0 and start id 1.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private LocalVpnService.VpnState lastState() {
        synchronized (states) {
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }
    }

    /** Connecting polls the watchdog every 500 ms and stopping joins its threads: up to 15 s. */
    private void awaitState(LocalVpnService.VpnState expected) throws InterruptedException {
        // 300 rounds of 50 ms give the 15 s bound, plus the time idling takes.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (lastState() == expected) {
                return;
            }
            Thread.sleep(50);
        }
        // The message shows the last state seen, or null if none arrived.
        fail("VPN state stayed " + lastState() + ", expected " + expected);
    }

    private void setActiveNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void put(HttpCache cache, String url, int size) {
        // The entry is created and then marked complete under the same token; the test reads it
        // back only after both.
        cache.createCacheResource(url, ByteBuffer.wrap(new byte[size]), "token");
        cache.markComplete(url, "token");
    }

    /** The watchdog's classes among the live threads. */
    private static Set<Class<?>> liveVpnThreads() {
        Set<Class<?>> live = new HashSet<Class<?>>();
        // Threads are matched by exact class, so a subclass of a listed class would not count.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && VPN_THREADS.contains(thread.getClass())) {
                live.add(thread.getClass());
            }
        }
        return live;
    }

    private static boolean portInUse(int port) throws IOException {
        // Binding succeeds only when the port is free; the socket is closed again at once.
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (BindException e) {
            return true;
        }
    }

    /** The factory keeps its cache for the process; each test has its own cache directory. */
    private static void resetCacheFactory() throws Exception {
        // instance is static, so it is set on a null target after setAccessible opens the private
        // field.
        Field instance = HttpCacheFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
