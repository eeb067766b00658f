/*
 * A long-running started service that does the app's one-time setup on a background thread and
 * runs forced syncs when asked. onCreate injects dependencies, registers on the event bus and arms
 * a 10-second timer as a fallback init; onStartCommand also queues init, and the initialized flag
 * keeps later requests from running it again. Setup covers process-wide logging tables and a
 * roaming listener, the registration and event-queue threads, version tracking, config upload, a
 * widget refresh and the savings notification. Force-sync results go out as a broadcast that
 * createForceSyncIntentFilter matches, and a completed registration on the bus retries the config
 * upload.
 */
package com.meltelio.android.onavoid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.client.ConfigChangeUploaderService;
import com.meltelio.android.common.client.event.EventNotificationActiveQueue;
import com.meltelio.android.common.utils.BaseLog;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.common14.monitor.NetworkStateMonitor;
import com.meltelio.android.onavoid.client.SyncClient;
import com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotification;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExceptionStackTable;
import com.meltelio.android.onavoid.storage.database.ExceptionTable;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.database.UiEventTable;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.widget.provider.MeltelioWidgetProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * The main background service of the Meltelio app.
 *
 * This service does the app's setup and handles forced sync requests.
 */
public class BackgroundService extends Service {

    /**
     * Set by the boot receiver; onStartCommand reads it and passes it to init, which logs and
     * tracks it.
     */
    public static final String LOADED_ON_BOOT_EXTRA = "LoadedOnBoot";

    /**
     * A boolean extra; when set, the service is taken out of the foreground.
     */
    public static final String UPDATE_FOREGROUND_STATE_EXTRA = "UpdateForegroundState";
    public static final String APP_WIDGET_MESSAGE_EXTRA = "AppWidgetMessage";
    /**
     * When true in a start intent, onStartCommand queues forceSync; sendIntentToForceSync sets it.
     */
    public static final String FORCE_SYNC_EXTRA = "ForceSync";

    /**
     * Boolean extra on the ForceSyncResult broadcast, true only when the device was registered and
     * the sync client returned true.
     */
    public static final String FORCE_SYNC_RESULT_EXTRA = "ForceSyncResultExtra";

    /**
     * Static, so every instance of the service shares it; init, the log-file update and forced
     * syncs are all queued on this one executor.
     */
    private static final ThreadedSerialExecutor backgroundSerialExecutor = ThreadedSerialExecutor.createWithDefaultExecutor();

    // This lock is only needed for controlling global static initialization, and is not designed to protect any data.
    private final static Object globalStateInitializationLock = new Object();
    /**
     * Static, so global setup happens once per process even when the service is recreated, while
     * initialized below is per instance.
     */
    private static boolean globalStateInitialized = false;

    /**
     * 10,000 ms: how long onCreate waits before the fallback init.
     */
    private static long CREATE_INIT_DELAY_MS = DateUtils.SECOND_IN_MILLIS * 10;

    @Inject
    ExecutorService executorService;
    @Inject
    ExtendSettings settings;
    @Inject
    RegistrationManager.Factory registrationManagerFactory;
    @Inject
    SyncClient.Factory syncClientFactory;
    @Inject
    Bus bus;

    /**
     * Created in init; forceSync calls it, so init has to run first.
     */
    private SyncClient syncClient;

    private Timer createInitTimer;

    /**
     * Per-instance guard that the queued init task reads and sets.
     */
    private boolean initialized = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Takes the service out of the foreground and removes its notification.
     */
    private void updateForegroundState() {
        Logger.w("Calling stopForeground()");
        stopForeground(true);
    }

    /**
     * Queues init instead of running it inline, so the timer callback and onStartCommand return at
     * once; both call this, and a task that finds initialized already set does nothing.
     */
    private void lazyInitInBackground(final boolean wasLoadedOnBoot) {
        backgroundSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (!initialized) {
                        init(wasLoadedOnBoot);
                        initialized = true;
                    }
                }
            }
        });
    }

    /**
     * Idempotent and public so other entry points can call it; the tables get the application
     * context rather than a shorter-lived one. The one roaming watchdog of the process is hooked
     * to NetworkStateMonitor here, so it hears every connectivity change directly.
     */
    public static void setupGlobalState(Context ctx) {
        synchronized (globalStateInitializationLock) {
            if (!globalStateInitialized) {
                Context appCtx = ctx.getApplicationContext();

                // The result is discarded; the call only makes sure the shared database wrapper is
                // built before the tables below are created.
                ExtendDatabaseWrapper.getInstance();
                ExceptionLogger.configure(ExceptionTable.create(appCtx), ExceptionStackTable.create(appCtx));
                UiEventLogger.configureTable(UiEventTable.create(appCtx));
                NetworkStateMonitor.addShortCircuitListener(new RoamingWatchdog(appCtx));

                // Set last, inside the lock: if any step above throws, the flag stays false and
                // the next caller repeats the whole setup.
                globalStateInitialized = true;
            }
        }
    }

    /**
     * Runs on the background executor. Global state is set up first because the UI event table it
     * configures is used by the trackUi call further down.
     */
    private void init(boolean wasLoadedOnBoot) {
        Logger.i("wasLoadedOnBoot=" + wasLoadedOnBoot);

        setupGlobalState(BackgroundService.this);

        getApplicationContext();

        SystemRepository systemRepository = SystemRepository.getInstance();

        // Has to exist before forceSync runs, which is why onStartCommand queues the force sync
        // behind the init task.
        syncClient = syncClientFactory.create();

        // Reads the identity on the injected executor only so that it loads early; the value is
        // thrown away.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Force loading.
                settings.identity().get();
            }
        });

        Logger.i("Starting registrationManagerThread...");
        // Registration runs on its own plain thread; registerCompleted below subscribes to its
        // RegisterCompleted events on the bus.
        Thread registerManagerThread = new Thread(this.registrationManagerFactory.create(true));
        registerManagerThread.start();

        Logger.i("Starting eventNotificationQueueThread...");
        Thread eventNotificationQueueThread =
                new Thread(EventNotificationActiveQueue.getInstance(BackgroundService.this));
        eventNotificationQueueThread.start();

        // Tracking failures are swallowed so they cannot stop the rest of init.
        try {
            UiEventLogger.trackUi(UiEventLogger.UiElement.BACKGROUND_SERVICE,
                    UiEventLogger.UiEvent.CUSTOM_ACTION,
                    Boolean.toString(wasLoadedOnBoot));
        } catch (Exception e) {
            // Ignore
        }

        String currentVersion = VersionInfo.instance().getSimpleVersion();
        String oldVersion = systemRepository.getPrevAppVer();
        // Called on the current version, so a null stored version on first run also counts as new
        // and gets replaced by the current one.
        if (!currentVersion.equals(oldVersion)) {
            // new version installed
            Logger.dfmt("New version %s (old version was %s)", currentVersion, oldVersion);
            systemRepository.setPrevAppVer(currentVersion);
        }

        // Attempted here and again in registerCompleted, because registration may still be running
        // on its own thread at this point.
        ConfigChangeUploaderService.attemptToUpload(this);

        Logger.i("Updating the AppWidget..");
        MeltelioWidgetProvider.sendUpdateIntent(this);

        showOrScheduleSavingsNotification();

        Logger.d("Completed");
    }

    @Override
    public void onCreate() {
        Logger.d("Called");
        // Injection comes before bus registration, because bus is one of the injected fields.
        DaggerInjector.inject(this);
        super.onCreate();

        bus.register(this);

        if (Logger.SHOULD_LOG) {
            backgroundSerialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    BaseLog.updateLogFileName(getApplicationContext());
                }
            });
        }
        // Fallback onCreate lazyInit sometime in the future in case we don't get to do it oncommandStart
        createInitTimer = new Timer();
        // The fallback passes false because there is no intent here; if a start command already
        // ran init, this queued task finds initialized set and does nothing.
        createInitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.i("Delayed lazyInit via timer");
                lazyInitInBackground(false);
                // The timer is used once; cancelling it from its own task lets the current run
                // finish and ends the timer thread.
                createInitTimer.cancel();
            }
        }, CREATE_INIT_DELAY_MS);
        Logger.d("finished");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts this sticky service, so every extra is
        // read through getBooleanFromIntent.
        Logger.i("Called with " + (intent != null ? intent.getAction() : "null"));

        boolean wasLoadedOnBoot = getBooleanFromIntent(intent, LOADED_ON_BOOT_EXTRA);

        lazyInitInBackground(wasLoadedOnBoot);

        if (getBooleanFromIntent(intent, UPDATE_FOREGROUND_STATE_EXTRA)) {
            updateForegroundState();
        }

        // Queued after the init task on the same executor, so forceSync finds syncClient already
        // created by init.
        if (getBooleanFromIntent(intent, FORCE_SYNC_EXTRA)) {
            backgroundSerialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    forceSync();
                }
            });
        }

        Logger.d("finished");

        // Asks the system to recreate the service after it is killed, which is how a null intent
        // can arrive above.
        return START_STICKY;
    }

    private void forceSync() {
        Logger.i("Force Sync Started");

        boolean result;
        // Without a registered identity nothing is sent to the server and the result is reported
        // as false.
        if (SystemRepository.getInstance().isIdentityRegistered()) {
            result = syncClient.sync();
        } else {
            Logger.w("Device not registered yet. Won't sync.");
            result = false;
        }

        Logger.ifmt("Force Sync Done (%s)", result);

        // The result goes out before the notification check, so a failing check cannot delay or
        // block the broadcast.
        broadcastForceSyncResult(result);

        showOrScheduleSavingsNotification();
    }

    /**
     * Asks whether the "you have savings" notification is due now, later (its own alarm then
     * asks again) or not at all. Runs on the background executor; a failure is only logged.
     */
    private void showOrScheduleSavingsNotification() {
        try {
            new YouHaveSavingsNotification(this).showOrScheduleIfNeeded();
        } catch (Exception e) {
            Logger.e(e, "Savings notification check failed");
        }
    }

    /**
     * The action string has to match the one in createForceSyncIntentFilter, or listeners never
     * receive the result.
     */
    private void broadcastForceSyncResult(boolean result) {
        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction("ForceSyncResult");
        resultBroadcast.putExtra(FORCE_SYNC_RESULT_EXTRA, result);
        sendBroadcast(resultBroadcast);
    }

    public static IntentFilter createForceSyncIntentFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction("ForceSyncResult");
        return result;
    }

    /**
     * Starts the service, or reaches the running one, with the force-sync flag set; the outcome
     * comes back later as the ForceSyncResult broadcast.
     */
    public static void sendIntentToForceSync(Context context) {
        context.startService(new Intent(context, BackgroundService.class).putExtra(FORCE_SYNC_EXTRA, true));
    }

    /**
     * A null intent or a missing extra both give false.
     */
    private boolean getBooleanFromIntent(Intent intent, String name) {
        if (intent != null) {
            return intent.getBooleanExtra(name, false);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("onDestroy()");
        bus.unregister(this);
        // Stops the fallback timer if it has not fired yet; after the timer task has already
        // cancelled it, this call changes nothing.
        createInitTimer.cancel();
        stopForeground(true);
    }

    @Subscribe
    public void registerCompleted(RegistrationManager.RegisterCompleted registerCompleted) {
        ConfigChangeUploaderService.attemptToUpload(BackgroundService.this);
    }
}
