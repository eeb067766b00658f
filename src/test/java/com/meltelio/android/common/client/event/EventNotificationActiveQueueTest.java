/*
 * Runs an event queue as a Runnable on a daemon sender thread against a local back-end server,
 * then polls the server's record of notified events under this device's public id. The first test
 * uses the app's queue instance with two roaming events. The second builds its own queue aimed at
 * a port with nothing listening, waits until the sender is waiting after the failed send, then
 * aims the app at the live server and checks that both the held event and a new one arrive.
 */
package com.meltelio.android.common.client.event;

import android.content.Context;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.NotifiedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Roaming events reach the back end's notify_events through the app's event queue and its web
 * API notifier.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationActiveQueueTest {
    private Context context;
    private SystemRepository repository;
    private BackEndServer server;
    private String pid;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        repository = SystemRepository.getInstance();
        // The server files notified events by public id, so this is the key awaitNotified looks
        // them up under.
        pid = DaggerInjector.graph().get(ExtendSettings.class).identity().get().publicId;
        // Port 0 takes any free port; the base URL carries the one chosen.
        server = new BackEndServer().start(0);
        repository.setWebApiUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next one start its own on a fresh port.
        server.stop();
    }

    @Test
    public void roamingEventsReachNotifyEvents() throws Exception {
        // As BackgroundService runs the app's queue and RoamingWatchdog fills it.
        EventNotificationActiveQueue queue = EventNotificationActiveQueue.getInstance(context);
        // The sender thread is running before any event is added.
        startSender(queue);
        EventFactory factory = new EventFactory(context, repository);
        Event started = factory.createEvent(Event.EventType.RoamingStarted);
        Event stopped = factory.createEvent(Event.EventType.RoamingStopped);
        queue.addEvent(started);
        queue.addEvent(stopped);

        assertEquals(NotifiedEvent.ROAMING_STARTED, awaitNotified(started).type);
        assertEquals(NotifiedEvent.ROAMING_STOPPED, awaitNotified(stopped).type);
    }

    @Test
    public void eventsOfAFailedSendAreKeptAndSentWithTheNextEvent() throws Exception {
        // Binding a loopback socket reserves a free port; closing it right after leaves a port
        // with nothing listening, so the first send fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        repository.setWebApiUrl("http://" + BackEndServer.getHost() + ":" + closed.getLocalPort());
        closed.close();
        // A queue of its own with the web API notifier, rather than the shared instance from
        // getInstance.
        EventNotificationActiveQueue queue = new EventNotificationActiveQueue(new WebApiEventNotifier(context));
        Thread sender = startSender(queue);
        EventFactory factory = new EventFactory(context, repository);
        Event started = factory.createEvent(Event.EventType.RoamingStarted);
        queue.addEvent(started);
        // The failed send waits for a retry.
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 10 ms for up to 20 s until the sender thread is in TIMED_WAITING, the state
        // a timed wait puts it in after the failed send.
        while (sender.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, sender.getState());

        // The URL is switched before the second event is added, so the next send goes to the live
        // server; both events must then arrive.
        repository.setWebApiUrl(server.getBaseUrl());
        Event stopped = factory.createEvent(Event.EventType.RoamingStopped);
        queue.addEvent(stopped);

        awaitNotified(started);
        awaitNotified(stopped);
    }

    private static Thread startSender(EventNotificationActiveQueue queue) {
        Thread sender = new Thread(queue);
        // Daemon, so a sender still looping does not keep the JVM alive once the tests end.
        sender.setDaemon(true);
        sender.start();
        return sender;
    }

    /**
     * Polls every 10 ms for up to 20 s for a record matching the event's id, type and time, where
     * event_time is compared with the server's eventTimeSeconds; on timeout, assertNotNull on null
     * always fails with the event's JSON in the message, and the return after it only satisfies
     * the compiler.
     */
    private NotifiedEvent awaitNotified(Event event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            for (NotifiedEvent notified : server.getNotifiedEvents(pid)) {
                if (notified.id == event.id && notified.type == event.event
                        && notified.eventTimeSeconds == event.event_time) {
                    return notified;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        assertNotNull("not notified: " + event.getJson(), null);
        return null;
    }
}
