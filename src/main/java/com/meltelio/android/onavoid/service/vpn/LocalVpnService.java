/*
 * Runs a local VPN that tunnels the device's IPv4 traffic, follows network-change callbacks, and
 * exposes a binder for controlling the HTTP cache. Start, stop and notification requests arrive as
 * intents in onStartCommand. Those intents and the NetworkStateMonitor callbacks each build a
 * ConnectionDecisions snapshot, which decides whether to connect and whether to show the approval
 * notification. connect and disconnect pass their work to one static serial executor, so bringing
 * up the tunnel and VpnWatchdogThread never overlaps with tearing them down. The connected flag
 * lives in compressionRepository, and each change to it is broadcast to the app's own package.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.gson.JsonObject;
import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.storage.FileBackedPreference;
import com.meltelio.android.common.utils.AudioUtils;
import com.meltelio.android.common.utils.BaseLog;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MeltelioExecutors;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.common.utils.UiEventLogger.UiElement;
import com.meltelio.android.common.utils.UiEventLogger.UiEvent;
import com.meltelio.android.common14.monitor.NetworkStateListener;
import com.meltelio.android.common14.monitor.NetworkStateMonitor;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;
import com.meltelio.android.onavoid.gui.notification.VpnNeedsApprovalNotification;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCache;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheFactory;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class LocalVpnService extends VpnService implements NetworkStateListener {
    /**
     * Sent as the VPN_STATE_EXTRA extra of the state-change broadcast built in setVpnConnected.
     */
    public enum VpnState {
        Connected,
        Disconnected,
    }

    public static final String VPN_STATE_EXTRA = "vpn_state";

    /**
     * Binder returned by onBind for binds that VpnService does not handle. Each call looks up the
     * default HttpCache again and turns an IOException into a logged failure value instead of
     * throwing it to the remote caller.
     */
    private final ICacheService.Stub cacheServiceBinder = new ICacheService.Stub() {
        private HttpCache getCache() throws IOException {
            return HttpCacheFactory.getDefault(LocalVpnService.this);
        }

        @Override
        public long getMaxSizeInBytes() throws RemoteException {
            long maxSizeInBytes;
            try {
                maxSizeInBytes = getCache().getMaxSizeInBytes();
                log.dfmt("maxSizeInBytes=%s", maxSizeInBytes);
            } catch (IOException e) {
                log.e(e);
                // -1 tells the caller that the size could not be read.
                maxSizeInBytes = -1;
            }
            return maxSizeInBytes;
        }

        @Override
        public long getActualSizeInBytes() throws RemoteException {
            long actualSizeInBytes;
            try {
                actualSizeInBytes = getCache().getActualSizeInBytes();
                log.dfmt("actualSizeInBytes=%s", actualSizeInBytes);
            } catch (IOException e) {
                log.e(e);
                actualSizeInBytes = -1;
            }
            return actualSizeInBytes;
        }

        @Override
        public boolean clearCache() throws RemoteException {
            // Stays false unless clearCache returned without throwing.
            boolean cleared = false;
            try {
                getCache().clearCache();
                log.dfmt("cache cleared");
                cleared = true;
            } catch (IOException e) {
                log.e(e);
            }
            return cleared;
        }

        @Override
        public void setMaxCacheSizeBytes(long maxCacheSizeBytes) throws RemoteException {
            try {
                getCache().setMaxCacheSizeBytes(maxCacheSizeBytes);
                log.dfmt("set cache size to %s", sizeFormatter.legacyFormat(maxCacheSizeBytes));
            } catch (IOException e) {
                log.e(e);
            }
        }
    };

    /**
     * Set by DaggerInjector.inject in onCreate. It holds the persisted connected flag and the
     * compress-on-WiFi setting, so it must be set before any callback or setVpnConnected reads it.
     */
    @Inject CompressionRepositoryInterface compressionRepository;

    private static final LogInterface log = Logger.NORMAL_LOG;

    private SizeFormatter sizeFormatter;

    /**
     * UNKNOWN is the starting value. ConnectionDecisions treats only UP as tethering, so UNKNOWN
     * behaves like DOWN.
     */
    private enum NetworkState {
        UP,
        DOWN,
        UNKNOWN,
    }

    static {
        // Runs once when the class loads. If the native library cannot be loaded, class
        // initialisation fails and the service cannot be created.
        System.loadLibrary("zsp");
    }

    /**
     * Static and serial: every connectBlocking and disconnectBlocking runs one at a time in
     * submission order, so a stop queued after a start runs only once that start has finished.
     */
    private static final Executor vpnActionsExecutor = ThreadedSerialExecutor.createWithDefaultExecutor();

    private VpnService.Builder vpnBuilder;
    private ParcelFileDescriptor vpnFD;

    /**
     * A non-null value means a tunnel session counts as active, and isConnected reads only this
     * field.
     */
    private VpnWatchdogThread watchdogThread;

    private NetworkState tetherOrWifiHotspotState;
    private BroadcastReceiver networkStateReceiver;

    /**
     * Set in onCreate and read by protectSocket through getInstance. It is not cleared in
     * onDestroy.
     */
    private static LocalVpnService instance = null;
    /**
     * A separate serial executor keeps the file-backed state writes from logState in order without
     * waiting behind VPN setup.
     */
    private static final Executor vpnStateExecutor = ThreadedSerialExecutor.createWithDefaultExecutor();

    private VpnNeedsApprovalNotification approvalNotification() {
        return new VpnNeedsApprovalNotification(this, LauncherActivity.class);
    }

    /**
     * Sets the current instance
     * @param instance The new instance of the Vpn Service
     */
    private synchronized static void configure(LocalVpnService instance) {
        log.i("VPN Service configured (last one was " + LocalVpnService.instance + ")");
        LocalVpnService.instance = instance;
    }

    /**
     * @return The singleton instance of the VPN Service
     */
    public static LocalVpnService getInstance() {
        // When no instance is configured yet, an exception is created only so that ExceptionLogger
        // records it with a stack trace, and null is still returned.
        if (instance == null) {
            try {
                throw new Exception("Trying to use an unconfigured VPN instance!");
            }
            catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }

        return instance;
    }

    public LocalVpnService() {
        log.i("LocalVpnService Constructed");
        watchdogThread = null;
        tetherOrWifiHotspotState = NetworkState.UNKNOWN;
    }

    @Override
    public void onCreate() {
        log.i("Called");
        // Injection must come first, because setVpnConnected below writes through
        // compressionRepository.
        DaggerInjector.inject(this);
        /* Submit object for statics */
        configure(this);
        /* Update the Logging's Log File Name */
        if (Logger.SHOULD_LOG) {
            BaseLog.updateLogFileName(this);
        }
        /* Convert the net output size to a readable string with the KB or MB postfix */
        sizeFormatter = new SizeFormatter(this.getResources());
        /* Update the VPN State in memory */
        setVpnConnected(false);
        // Global setup runs on a cached pool, so onCreate returns without waiting for it.
        MeltelioExecutors.CACHED_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BackgroundService.setupGlobalState(LocalVpnService.this);
            }
        });
        tetherOrWifiHotspotState = NetworkState.UNKNOWN;
        // Registers this service as the NetworkStateListener. The returned receiver is kept so
        // that onDestroy can unregister it.
        networkStateReceiver = NetworkStateMonitor.register(this, this);
        log.d("finished");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.i("Called with " + ((intent != null) ? intent.getAction() : "null"));
        // A sticky service restarted by the system can receive a null intent. In that case nothing
        // is dispatched and the service stays alive.
        if (intent != null) {
            String action = intent.getAction();
            if ("VPN_START".equals(action)) {
                onStartVpn();
            } else if ("VPN_STOP".equals(action)) {
                onStopVpn();
            } else if ("UPDATE_NOTIFICATION_ACTION".equals(action)) {
                // Builds a fresh snapshot only to refresh the notification's visibility; it never
                // connects here.
                ConnectionDecisions decisions = new ConnectionDecisions();
                decisions.updateApprovalNotificationState();
            }
            log.d("finished");
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.i("onDestroy - disconnecting the VPN");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStateReceiver);
        disconnect();
        log.d("finished");
    }

    @Override
    public void onRevoke() {
        log.i("Revoke!");
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_REVOKED);
        onStopVpn();
        log.i("VPN Revoke completed successfully!");
    }

    @Override
    public void onNotConnectedToMobile() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_MOBILE_DISCONNECTED);
        logState();
        // Uses the persisted flag rather than watchdogThread, so a tunnel whose setup is still
        // queued is not disconnected here.
        boolean vpnConnected = isVpnConnected();
        log.dfmt("vpnConnected=%s", vpnConnected);
        if (vpnConnected) {
            log.i("Disconnected from Mobile. Disconnecting the VPN..");
            disconnect();
        }
    }

    @Override
    public void onConnectedToMobile() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_MOBILE_CONNECTED);
        getConnectionDecisions().possiblyConnect("connected to mobile");
    }

    @Override
    public void onConnectedToWifi() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_WIFI_CONNECTED);
        logState();
        // With compress-on-WiFi enabled, the tunnel keeps running over WiFi; otherwise a connected
        // tunnel is torn down.
        if (compressionRepository.getShouldCompressOnWifi()) {
            log.dfmt("ACTIVATE_VPN_ON_WIFI=true");
        } else {
            boolean vpnConnected = isVpnConnected();
            log.dfmt("vpnConnected=%s", vpnConnected);
            if (vpnConnected) {
                log.i("Connected to WiFi. Disconnecting the VPN..");
                disconnect();
            }
        }
    }

    @Override
    public void onNotConnectedToWifi() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_WIFI_DISCONNECTED);
        getConnectionDecisions().possiblyConnect("Disconnected from WiFi");
    }

    @Override
    public void onConnectedToTetheringOrHotspot() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_TETHERING_OR_HOSTPOT_CONNECTED);
        // Recorded first, so any ConnectionDecisions built later see tethering as UP and decline
        // to connect.
        tetherOrWifiHotspotState = NetworkState.UP;
        logState();
        if (compressionRepository.getShouldCompressOnWifi()) {
            log.dfmt("ACTIVATE_VPN_ON_WIFI=true");
        } else {
            boolean vpnConnected = isVpnConnected();
            log.dfmt("vpnConnected=%s", vpnConnected);
            if (vpnConnected) {
                log.i("Tethering active. Disconnecting the VPN..");
                disconnect();
            }
        }
    }

    @Override
    public void onNotConnectedToTetheringOrHotspot() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE,
                UiEvent.VPN_TETHERING_OR_HOSTPOT_DISCONNECTED);
        // Must be set before the snapshot is built, because the ConnectionDecisions constructor
        // reads this field.
        tetherOrWifiHotspotState = NetworkState.DOWN;
        getConnectionDecisions().possiblyConnect("Tethering inactive");
    }

    private void onStartVpn() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_ENABLED);

        // Unlike the network callbacks, this skips the persisted-flag check. A live session is
        // still left alone, because isVpnDesired needs isConnected to be false and connectBlocking
        // ignores a second start.
        getConnectionDecisions().possiblyConnectOrRestartConnection("onStartVpn");
    }

    private void onStopVpn() {
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_DISABLED);
        log.dfmt("disconnecting");
        disconnect();
    }

    private void connect() {
        log.d("called");
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectBlocking();
            }
        });
    }

    /**
     * Runs only on vpnActionsExecutor. Any exception during setup, such as a null descriptor or a
     * watchdog that never reports up, is logged and followed by a queued disconnect, which clears
     * the watchdog and closes any descriptor that was opened.
     */
    private void connectBlocking() {
        try {
            if (isConnected()) {
                log.w("VPN Service Threads are still up. Ignoring the reconnection..");
            } else {
                log.i("Establishing VPN...");
                UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_CONNECTED);
                // Reset first so that the null check below catches a failed establish. establish
                // returns null when the app lacks VPN consent.
                vpnFD = null;
                vpnBuilder = new VpnService.Builder();
                // Gives the interface a single-host address with prefix 32 and adds a default
                // route with prefix 0, so all IPv4 traffic is sent into the tunnel.
                vpnBuilder.addAddress("198.51.100.10", 32);
                vpnBuilder.addRoute("0.0.0.0", 0);

                // The establish call is wrapped by AudioUtils.muteSoundAndVibrateForAction, and
                // vpnFD is checked only after that wrapper returns.
                AudioUtils.muteSoundAndVibrateForAction(this, new Runnable() {
                    @Override
                    public void run() {
                        vpnFD = vpnBuilder.establish();
                    }
                });

                if (vpnFD == null) {
                    throw new Exception("Failed establishing the VPN connection!");
                }

                // The thread is handed the descriptor and must report isUP before the service
                // publishes itself as connected.
                watchdogThread = new VpnWatchdogThread(this, vpnFD);
                watchdogThread.start();
                if (!waitForWatchdogStart()) {
                    throw new Exception("Failed starting the VPN watchdogThread!");
                }
                setVpnConnected(true);
                // Once the tunnel is up, any approval prompt is removed.
                approvalNotification().hide();
                log.i("VPN Service is up and running");
            }
        } catch (Exception e) {
            log.w("Uh-Oh! Exception throw on Setting Up! Aborting..");
            ExceptionLogger.logException(e);
            disconnect();
            log.w("Done aborting. Going down..");
        }
    }

    /**
     * Polls up to 10 times, 500 ms apart, with the last check at about 4.5 s. For example, a
     * thread that comes up after 1.2 s is seen on the fourth check, at 1.5 s. An interruption
     * returns false at once.
     */
    private boolean waitForWatchdogStart() {
        if (watchdogThread != null) {
            for (int i=0; i<10; ++i) {
                try {
                    if ((watchdogThread != null) && watchdogThread.isUP()) {
                        return true;
                    } else {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns at once. The teardown is queued on the same serial executor as connects, so it runs
     * after any connect already waiting.
     */
    private void disconnect() {
        log.d("called");
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectBlocking();
            }
        });
    }

    /**
     * Runs only on vpnActionsExecutor. Each step has its own try block, so a failure while
     * stopping the thread still lets the descriptor be closed and the state be reset.
     */
    private void disconnectBlocking() {
        log.i("Started");
        UiEventLogger.trackUi(UiElement.COMPRESSION_SERVICE, UiEvent.VPN_DISCONNECTED);

        /* Step 1: Terminate the VpnWatchdogThread */
        try {
            // A thread that has already finished is skipped, but the field is still cleared.
            if ((watchdogThread != null) && watchdogThread.isAlive()) {
                log.i("Terminating VpnWatchdogThread...");
                /* Perform a graceful shutdown */
                watchdogThread.terminate();
                // Waits at most 60 s for the thread to exit after terminate.
                watchdogThread.join(60 * 1000);
                log.i("Terminated VpnWatchdogThread successfully");
            }
            // Clearing the field makes isConnected false, which lets a later connectBlocking start
            // a new session.
            watchdogThread = null;
        }
        catch (Exception e) {
            log.w("Failed terminating the watchdog Thread!");
            ExceptionLogger.logException(e);
            /* will try to continue anyways.. */
        }

        /* Step 2: Make sure the VPN FD is closed */
        try {
            log.i("Making sure the VPN FD is closed..");
            if (vpnFD != null) {
                vpnFD.close();
            }
        }
        catch (IOException ie) {
            log.w("Failed closing the VPN!");
            ExceptionLogger.logException(ie);
        }

        // Built after the watchdog is cleared, so the snapshot sees no session and can show the
        // approval notification when the VPN is wanted but not approved.
        ConnectionDecisions decisions = new ConnectionDecisions();
        decisions.updateApprovalNotificationState();
        // The flag and its broadcast are updated last, after the descriptor has been closed.
        setVpnConnected(false);
        log.i("Done");
    }

    /**
     * Each call builds a new snapshot from the current state; decisions are never cached between
     * calls.
     */
    private ConnectionDecisions getConnectionDecisions() {
        return new ConnectionDecisions();
    }

    /**
     * True only when an active network exists, is of mobile type and is in the CONNECTED state. A
     * mobile network that is still connecting counts as down.
     */
    private boolean isMobileNetworkUp() {
        Optional<NetworkInfo> networkInfo = NetworkUtils.getActiveNetworkInfo(this);
        return networkInfo.isPresent() &&
                networkInfo.get().getType() == ConnectivityManager.TYPE_MOBILE &&
                networkInfo.get().getState() == NetworkInfo.State.CONNECTED;
    }

    public boolean isConnected() {
        return watchdogThread != null;
    }

    /**
     * Each network field falls back to "unknown" when there is no active network, and the whole
     * result is a single JSON string.
     */
    private String getStateDescription() {
        Optional<NetworkInfo> networkInfo = NetworkUtils.getActiveNetworkInfo(this);
        log.dfmt("networkInfo=%s", networkInfo);
        JsonObject json = new JsonObject();

        json.addProperty("isVpnApproved", isVpnApproved(this));
        json.addProperty("isVpnConnected", isVpnConnected());
        json.addProperty("isConnected", isConnected());
        json.addProperty("networkType", networkInfo.isPresent() ? networkInfo.get().getTypeName() : "unknown");
        json.addProperty("networkSubType", networkInfo.isPresent() ? networkInfo.get().getSubtypeName() : "unknown");
        json.addProperty("networkState", networkInfo.isPresent() ? networkInfo.get().getState().toString() : "unknown");
        json.addProperty("networkDetailedState", networkInfo.isPresent() ? networkInfo.get().getDetailedState().toString() : "unknown");
        json.addProperty("networkExtraInfo", networkInfo.isPresent() ? networkInfo.get().getExtraInfo() : "unknown");
        json.addProperty("networkReason", networkInfo.isPresent() ? networkInfo.get().getReason() : "unknown");
        json.addProperty("tetherOrWifiHotspotState", tetherOrWifiHotspotState.toString());
        return json.toString();
    }

    /**
     * The file write runs later on vpnStateExecutor and calls getStateDescription on that thread,
     * so the saved text reflects the state when it runs. The debug log builds a second description
     * straight away.
     */
    private void logState() {
        /* Save the state in a file-backed preference */
        vpnStateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileBackedPreference.localVpnState(getApplicationContext()).setString(getStateDescription());
            }
        });
        /* ...and if needed, also log it */
        if (log.shouldLog(Log.DEBUG)) {
            log.dfmt(getStateDescription());
        }
    }

    public static Intent getPrepareVpnIntent(Context context) {
        log.dfmt("context=%s", context);
        return VpnService.prepare(context);
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, so any returned
     * intent means the VPN is not approved. If prepare throws a NullPointerException, the stored
     * connected flag in SystemRepository decides the result instead.
     */
    public static boolean isVpnApproved(Context context) {
        boolean approved = true;
        log.dfmt("context=%s", context);
        try {
            Intent prepare = getPrepareVpnIntent(context);
            if (prepare != null) {
                approved = false;
            }
        } catch (NullPointerException e) {
            if (!SystemRepository.getInstance().getIsVpnConnected()) {
                approved = false;
            }
        }
        return approved;
    }

    /**
     * Calls VpnService.protect on the configured instance, which exempts the given socket from the
     * tunnel so its traffic goes to the real network instead of looping back into the VPN.
     */
    public static boolean protectSocket(int socketFileDescriptor) throws Exception {
        return getInstance().protect(socketFileDescriptor);
    }

    public boolean isVpnConnected() {
        return compressionRepository.getIsVpnConnected();
    }

    private void setVpnConnected(boolean isConnected) {
        compressionRepository.setIsVpnConnected(isConnected);

        // setPackage limits delivery to receivers in the app's own package.
        // createVpnStateChangeFilter matches the same action.
        VpnState vpnState = (isConnected) ? VpnState.Connected : VpnState.Disconnected;
        Intent intent = new Intent("com.meltelio.android.onavoid.service.vpn.LocalVpnService.VPN_STATE_CHANGE")
                .putExtra(VPN_STATE_EXTRA, vpnState)
                .setPackage(AppConsts.getInstance().getAppPackageName());
        sendBroadcast(intent);
        log.dfmt("broadcast intent, action=%s, vpnState=%s",
                "com.meltelio.android.onavoid.service.vpn.LocalVpnService.VPN_STATE_CHANGE", vpnState);
    }

    private static void sendIntentToVpnWithAction(Context context, String action) {
        // Sent through the application context's startService, so the action reaches
        // onStartCommand and the service is created first if needed.
        Intent intent = new Intent(context, LocalVpnService.class)
                .setAction(action);
        context.getApplicationContext().startService(intent);
    }

    public static void sendVpnStartIntent(Context context) {
        sendIntentToVpnWithAction(context, "VPN_START");
    }

    public static void sendVpnStopIntent(Context context) {
        sendIntentToVpnWithAction(context, "VPN_STOP");
    }

    public static void sendUpdateNotificationIntent(Context context) {
        sendIntentToVpnWithAction(context, "UPDATE_NOTIFICATION_ACTION");
    }

    public static IntentFilter createVpnStateChangeFilter() {
        return new IntentFilter("com.meltelio.android.onavoid.service.vpn.LocalVpnService.VPN_STATE_CHANGE");
    }

    /**
     * VpnService.onBind returns its own binder only for the VpnService.SERVICE_INTERFACE action
     * and null otherwise, so every other bind receives cacheServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /* Falls back to the cache service binder when VpnService provides no binder */
        return Objects.firstNonNull(super.onBind(intent), cacheServiceBinder);
    }

    /**
     * An immutable snapshot of the connect and notification decisions, computed in the constructor
     * from the watchdog, VPN consent, the active network, tethering, registration and the
     * compress-on-WiFi setting. Example: not connected, tethering not UP, mobile up, approved and
     * registered gives shouldConnectVpn true and no notification. The same state without consent
     * gives shouldConnectVpn false and shouldShowApprovalNotification true.
     */
    private class ConnectionDecisions {
        private final boolean isVpnDesired;
        private final boolean shouldConnectVpn;
        private final boolean shouldShowApprovalNotification;

        public ConnectionDecisions() {
            logState();
            boolean isConnected = isConnected();
            boolean isVpnApproved = isVpnApproved(LocalVpnService.this);
            boolean isMobileNetworkUp = isMobileNetworkUp();
            boolean isTetheringOrHotspot = tetherOrWifiHotspotState == NetworkState.UP;

            boolean isRegistered = SystemRepository.getInstance().isIdentityRegistered();
            // The VPN is wanted only while no watchdog session exists and tethering is not UP, and
            // then only if mobile data is up or compressing on WiFi is enabled.
            isVpnDesired = !isConnected && !isTetheringOrHotspot &&
                    (isMobileNetworkUp || compressionRepository.getShouldCompressOnWifi());
            // Registration is required to connect but not to show the notification, so an
            // unregistered, unapproved device can still be prompted.
            shouldConnectVpn = isVpnApproved && isVpnDesired && isRegistered;
            shouldShowApprovalNotification = !isVpnApproved && isVpnDesired;
        }


        public void possiblyConnect(String reason) {
            // Also checks the persisted flag, so a callback does not queue a second connect while
            // the flag says the VPN is connected.
            if (!isVpnConnected()) {
                if (shouldConnectVpn) {
                    reallyConnect(reason);
                }
            }
            updateApprovalNotificationState();
        }

        public void possiblyConnectOrRestartConnection(String reason) {
            if (shouldConnectVpn) {
                reallyConnect(reason);
            }
            updateApprovalNotificationState();
        }

        private void reallyConnect(String reason) {
            log.ifmt("connecting VPN, reason: %s", reason);
            connect();
        }

        public void updateApprovalNotificationState() {
            boolean shouldNotifyWhenSavingsAreOff =
                    SystemRepository.getInstance().shouldNotifyWhenSavingsAreOff();
            // The notification is shown only when both the user setting and the snapshot allow it;
            // otherwise hide is called, even if nothing is currently showing.
            if (shouldNotifyWhenSavingsAreOff && shouldShowApprovalNotification) {
                approvalNotification().show();
            } else {
                approvalNotification().hide();
            }
        }
    }
}
