package com.meltelio.android.onavoid.service;

import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.event.EventNotificationActiveQueue;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.common14.monitor.NetworkStateMonitor;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Shared setup of this package's tests. Robolectric keeps one class loader for all tests, so the
 * statics a real process sets up once (global tables, the roaming watchdog, the event queue) still
 * hold an earlier test's application; freshProcess() clears them as a new process would have them.
 */
final class BackgroundWork {
    private BackgroundWork() {
    }

    static void freshProcess() throws Exception {
        setStatic(BackgroundService.class, "globalStateInitialized", false);
        setStatic(EventNotificationActiveQueue.class, "instance", null);
        setStatic(UiEventLogger.class, "uiEventTable", null);
        setStatic(ExceptionLogger.class, "staticExceptionTable", null);
        setStatic(ExceptionLogger.class, "staticExceptionStackTable", null);
        Field listeners = NetworkStateMonitor.class.getDeclaredField("shortCurcuitedListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The back end's stand-in on loopback, set as the app's web API. */
    static BackEndServer startBackEnd() throws Exception {
        BackEndServer server = new BackEndServer().start(0);
        SystemRepository.getInstance().setWebApiUrl(server.getBaseUrl());
        return server;
    }

    /** Starts the service as startService would and waits until it has registered. */
    static ServiceController<BackgroundService> startRegistered(final BackEndServer server) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device already has its identity: init reads it on two threads at once, and each
        // read of a missing identity makes and stores a new one (reported as a fault).
        DaggerInjector.graph().get(ExtendSettings.class).identity().get();
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class,
                new Intent(app, BackgroundService.class)).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getDevices().size() == 1 && SystemRepository.getInstance().isCompressionEnabled();
            }
        });
        return controller;
    }

    /** Polls for up to ten seconds, running the main looper in between. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
