/*
 * Receives the system's connectivity and tethering broadcasts and re-announces them as six
 * app-defined local broadcasts, which the receivers created by register turn back into
 * NetworkStateListener callbacks. Control runs from onReceive through handleConnectivityAction or
 * handleTetherStateChangedAction into broadcastAction, which sends the local broadcast and also
 * calls each short-circuit listener directly through mapActionToListener. A newly registered
 * listener is primed at once with the current Wi-Fi or mobile state, so it does not have to wait
 * for the next change. The short-circuit list and the Gson instance are static and shared by all
 * instances.
 */
package com.meltelio.android.common14.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.meltelio.android.common.network.NetworkType;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is in charge on looking at updates in network state and triggering
 * the appropriate local broadcasts.
 */
public class NetworkStateMonitor extends BroadcastReceiver {

    public static final String ACTION_CONNECTED_TO_MOBILE = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_MOBILE";
    public static final String ACTION_CONNECTED_TO_WIFI = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_WIFI";
    public static final String ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_TETHERING_OR_HOTSPOT";
    public static final String ACTION_NOT_CONNECTED_TO_MOBILE = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_MOBILE";
    public static final String ACTION_NOT_CONNECTED_TO_WIFI = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_WIFI";
    public static final String ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT";
    /**
     * The system's tethering broadcast action, matched in onReceive; it is not one of the local
     * actions this class re-broadcasts.
     */
    public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";

    /**
     * Static and process-wide: listeners added here stay for the life of the process and are
     * invoked on every broadcastAction.
     */
    private static final List<NetworkStateListener> shortCurcuitedListeners = Lists.newArrayList();

    private static Gson gson = new Gson();

    /**
     * Adds only the six local actions, not the tether or connectivity system actions, and returns
     * the same filter so calls can be chained.
     */
    public static IntentFilter addAllActions(IntentFilter intentFilter) {
        intentFilter.addAction(ACTION_CONNECTED_TO_MOBILE);
        intentFilter.addAction(ACTION_CONNECTED_TO_WIFI);
        intentFilter.addAction(ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT);
        intentFilter.addAction(ACTION_NOT_CONNECTED_TO_MOBILE);
        intentFilter.addAction(ACTION_NOT_CONNECTED_TO_WIFI);
        intentFilter.addAction(ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
        return intentFilter;
    }

    /**
     * Each call registers a new receiver, so registering one listener twice delivers every action
     * to it twice.
     *
     * @return the receiver, for unregistering it from LocalBroadcastManager
     */
    public static BroadcastReceiver register(final Context context, final NetworkStateListener listener) {
        Logger.dfmt("registering listener=%s", listener);

        // Each registration gets its own receiver that captures the listener, which is why the
        // returned object is what must be unregistered.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.dfmt("broadcast received, intent=%s", intent);
                mapActionToListener(intent.getAction(), listener);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, addAllActions(new IntentFilter()));

        // Runs after the receiver is registered and calls the listener synchronously before
        // register returns.
        initializeListenerWithCurrentState(context, listener);
        return receiver;
    }

    /**
     * Dispatches by exact string comparison, so only the six constants reach a callback and
     * anything else is only logged as a warning.
     */
    private static void mapActionToListener(String action, NetworkStateListener listener) {
        Logger.dfmt("action=%s", action);
        if (action.equals(ACTION_CONNECTED_TO_MOBILE)) {
            listener.onConnectedToMobile();
        } else if (action.equals(ACTION_CONNECTED_TO_WIFI)) {
            listener.onConnectedToWifi();
        } else if (action.equals(ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT)) {
            listener.onConnectedToTetheringOrHotspot();
        } else if (action.equals(ACTION_NOT_CONNECTED_TO_MOBILE)) {
            listener.onNotConnectedToMobile();
        } else if (action.equals(ACTION_NOT_CONNECTED_TO_WIFI)) {
            listener.onNotConnectedToWifi();
        } else if (action.equals(ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT)) {
            listener.onNotConnectedToTetheringOrHotspot();
        } else {
            Logger.wfmt("Unknown action=%s", action);
        }
    }

    private static void broadcastAction(Context context, String action) {
        Logger.dfmt("broadcasting action=%s", action);
        // Local broadcasts reach receivers asynchronously on the main thread, whereas the
        // short-circuit call below runs on the calling thread without waiting for that delivery.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        handleShortCircuitBroadcastAction(action);
    }

    /** This is used when we wait for a network state change and we want
     * to avoid the time wasted by the LocalBroadcastManager.
     */
    public static void addShortCircuitListener(NetworkStateListener listener) {
        shortCurcuitedListeners.add(listener);
    }

    private static void handleShortCircuitBroadcastAction(String action) {
        for (NetworkStateListener listener : shortCurcuitedListeners) {
            mapActionToListener(action, listener);
        }
    }

    /** This is useful to call if a new listener was registered at some point and we want to bootstrap it with the current network state in case the network state did not change since we last notified all listeners. */
    public static void initializeListenerWithCurrentState(Context context, NetworkStateListener listener) {
        // Only WIFI and MOBILE produce a callback; for any other network type the listener gets
        // nothing until the next change.
        NetworkType initialNetworkType = NetworkUtils.getNetworkType(context);
        Logger.dfmt("initialNetworkType=%s", initialNetworkType);
        switch (initialNetworkType) {
            case WIFI:
                mapActionToListener(ACTION_CONNECTED_TO_WIFI, listener);
                break;
            case MOBILE:
                mapActionToListener(ACTION_CONNECTED_TO_MOBILE, listener);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored; any exception from the handlers is logged here so it does not
        // escape the receiver.
        if (intent != null) {
            try {
                String action = intent.getAction();
                Logger.dfmt("action=%s", action);

                // Only these two system actions are acted on; any other action falls through with
                // no effect.
                if (ACTION_TETHER_STATE_CHANGED.equals(action)) {
                    handleTetherStateChangedAction(context, intent);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    handleConnectivityAction(context, intent);
                }
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
    }

    private void handleConnectivityAction(Context context, Intent intent) {
        // The extra defaults to false, so the network counts as connected unless the intent
        // explicitly reports no connectivity.
        boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Logger.dfmt("isConnected=%s", isConnected);
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        int networkType = networkInfo.getType();
        Logger.dfmt("networkType=%s", networkType);
        // Example: no-connectivity true with TYPE_WIFI gives isConnected false and sends
        // NOT_CONNECTED_TO_WIFI; any type other than mobile or Wi-Fi reaches the final branch.
        if (isConnected && (networkType == ConnectivityManager.TYPE_MOBILE)) {
            broadcastAction(context, ACTION_CONNECTED_TO_MOBILE);
        } else if (isConnected && (networkType == ConnectivityManager.TYPE_WIFI)) {
            broadcastAction(context, ACTION_CONNECTED_TO_WIFI);
        } else if (!isConnected && (networkType == ConnectivityManager.TYPE_MOBILE)) {
            broadcastAction(context, ACTION_NOT_CONNECTED_TO_MOBILE);
        } else if (!isConnected && (networkType == ConnectivityManager.TYPE_WIFI)) {
            broadcastAction(context, ACTION_NOT_CONNECTED_TO_WIFI);
        } else {
            Logger.i("Not handling.");
        }

        Logger.d("done");
    }

    private void handleTetherStateChangedAction(Context context, Intent intent) {
        Logger.d("Got a tethering state change action");

        logTetherStateChangeIntent(intent);

        // Tethering counts as active when the intent lists at least one actively tethered
        // interface.
        boolean isTethering = isActiveTethering(intent);
        Logger.dfmt("isTethering=%s", isTethering);
        // Failures while broadcasting are logged here, so they do not reach the outer handler in
        // onReceive.
        try {
            if (isTethering) {
                broadcastAction(context, ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT);
            } else {
                broadcastAction(context, ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        Logger.d("done");
    }

    private static boolean isActiveTethering(Intent intent) {
        // A missing or empty active list means tethering is off and leads to the
        // NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT broadcast.
        ArrayList<String> activeTethered = intent.getStringArrayListExtra("activeArray");
        return activeTethered != null && !activeTethered.isEmpty();
    }

    private static void logTetherStateChangeIntent(Intent intent) {
        // Only runs when logging is enabled, and any exception while logging is recorded and
        // swallowed so it never prevents the tether broadcast that follows.
        if (Logger.SHOULD_LOG) {
            try {
                Logger.dfmt("Bundle: %s", gson.toJson(intent.getExtras().keySet()));
                Logger.dfmt("%s: %s", "availableArray", gson.toJson(intent.getStringArrayListExtra("availableArray")));
                Logger.dfmt("%s: %s", "activeArray", gson.toJson(intent.getStringArrayListExtra("activeArray")));
                Logger.dfmt("%s: %s", "erroredArray", gson.toJson(intent.getStringArrayListExtra("erroredArray")));
            } catch (Exception e) {
                Logger.w("Caught an exception when tried to log the intent. Will ignore it..");
                ExceptionLogger.logException(e);
            }
        }
    }
}
