/*
 * Turns system connectivity and tether state broadcasts into six app-level actions and fans them
 * out. onReceive classifies the system intent, then broadcastAction posts the derived action
 * through LocalBroadcastManager and also calls a new RoamingWatchdog directly. Components
 * subscribe with register, which wraps a NetworkStateListener in a local receiver for the six
 * actions and replays the current network type. mapActionToListener is the single place that turns
 * an action string into a listener call.
 */
package com.meltelio.android.onavoid.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.meltelio.android.common.network.NetworkType;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.RoamingWatchdog;

import java.util.ArrayList;

public class NetworkStateMonitor extends BroadcastReceiver
{
  public static final String ACTION_CONNECTED_TO_MOBILE = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_MOBILE";
  public static final String ACTION_CONNECTED_TO_WIFI = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_WIFI";
  public static final String ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT = "com.meltelio.android.onavoid.monitor.CONNECTED_TO_TETHERING_OR_HOTSPOT";
  public static final String ACTION_NOT_CONNECTED_TO_MOBILE = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_MOBILE";
  public static final String ACTION_NOT_CONNECTED_TO_WIFI = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_WIFI";
  public static final String ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT = "com.meltelio.android.onavoid.monitor.NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT";
  /**
   * onReceive compares against this system action, but addAllActions leaves it out, so local
   * listeners never receive it directly.
   */
  public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";

  /**
   * Shared Gson instance used only to render tether intent extras as JSON in debug logs.
   */
  private static Gson gson = new Gson();

  /**
   * Mutates and returns the same filter, so a caller can chain it on a new IntentFilter as
   * register does.
   */
  public static IntentFilter addAllActions(final IntentFilter intentFilter)
  {
    intentFilter.addAction(ACTION_CONNECTED_TO_MOBILE);
    intentFilter.addAction(ACTION_CONNECTED_TO_WIFI);
    intentFilter.addAction(ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT);
    intentFilter.addAction(ACTION_NOT_CONNECTED_TO_MOBILE);
    intentFilter.addAction(ACTION_NOT_CONNECTED_TO_WIFI);
    intentFilter.addAction(ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
    return intentFilter;
  }

  public static void register(Context context, final NetworkStateListener listener)
  {
    Logger.dfmt("registering listener=%s", listener);
    LocalBroadcastManager
        .getInstance(context)
        .registerReceiver(
        new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {
            Logger.dfmt("broadcast received, intent=%s", intent);
            mapActionToListener(intent.getAction(), listener);
          }
        },
        addAllActions(new IntentFilter()));

    // Replays the current state right after subscribing, so a listener registered while already on
    // Wi-Fi or mobile gets its connected callback without waiting for the next change.
    initializeListenerWithCurrentState(context, listener);
  }

  private static void mapActionToListener(String action, NetworkStateListener listener)
  {
    Logger.dfmt("action=%s", action);
    if (action.equals(ACTION_CONNECTED_TO_MOBILE))
    {
      listener.onConnectedToMobile();
    }
    else if (action.equals(ACTION_CONNECTED_TO_WIFI))
    {
      listener.onConnectedToWifi();
    }
    else if (action.equals(ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT))
    {
      listener.onConnectedToTetheringOrHotspot();
    }
    else if (action.equals(ACTION_NOT_CONNECTED_TO_MOBILE))
    {
      listener.onNotConnectedToMobile();
    }
    else if (action.equals(ACTION_NOT_CONNECTED_TO_WIFI))
    {
      listener.onNotConnectedToWifi();
    }
    else if (action.equals(ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT))
    {
      listener.onNotConnectedToTetheringOrHotspot();
    }
    else
    {
      // Strings matching none of the six actions only produce a warning and no callback.
      Logger.wfmt("Unknown action=%s", action);
    }
  }

  private static void broadcastAction(Context context, String action)
  {
    Logger.dfmt("broadcasting action=%s", action);
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    // The watchdog is called inside this call, while receivers registered through
    // LocalBroadcastManager get the action when it is delivered, so the watchdog reacts even if
    // nothing has registered.
    handleShortCircuitBroadcastAction(context, action);
  }

  private static void handleShortCircuitBroadcastAction(Context context, String action)
  {
    // A fresh RoamingWatchdog is built for each action, so no watchdog instance state carries over
    // between actions on this path.
    mapActionToListener(action, new RoamingWatchdog(context));
  }

  public static void initializeListenerWithCurrentState(Context context, NetworkStateListener listener)
  {
    NetworkType initialNetworkType = NetworkUtils.getNetworkType(context);
    Logger.dfmt("initialNetworkType=%s", initialNetworkType);
    // Only WIFI and MOBILE produce a callback; any other type, including no connection, leaves the
    // listener untouched rather than firing a not-connected callback.
    switch (initialNetworkType)
    {
      case WIFI:
        mapActionToListener(ACTION_CONNECTED_TO_WIFI, listener);
        break;
      case MOBILE:
        mapActionToListener(ACTION_CONNECTED_TO_MOBILE, listener);
        break;
      default:
        break;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    // Any exception is logged and swallowed here; for example, a missing EXTRA_NETWORK_INFO makes
    // getType throw a NullPointerException that ends in this catch.
    try
    {
      String action = intent.getAction();
      Logger.dfmt("action=%s", action);
      if (ACTION_TETHER_STATE_CHANGED.equals(action))
      {
        handleTetherStateChangedAction(context, intent);
      }
      else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
      {
        handleConnectivityAction(context, intent);
      }
    }
    catch (Exception e)
    {
      ExceptionLogger.logException(e);
    }
  }

  private void handleConnectivityAction(Context context, Intent intent)
  {
    // EXTRA_NO_CONNECTIVITY defaults to false, so isConnected is true unless the extra is present
    // and true; an intent without it for a TYPE_WIFI network broadcasts ACTION_CONNECTED_TO_WIFI.
    boolean isConnected =
      intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false;
    Logger.dfmt("isConnected=%s", isConnected);
    NetworkInfo aNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    int networkType = aNetworkInfo.getType();
    Logger.dfmt("networkType=%s", networkType);
    // Only mobile and Wi-Fi types are mapped; any other type, connected or not, reaches the "Not
    // handling." branch with no broadcast.
    if (isConnected && networkType == ConnectivityManager.TYPE_MOBILE)
    {
      broadcastAction(context, ACTION_CONNECTED_TO_MOBILE);
    }
    else if (isConnected && networkType == ConnectivityManager.TYPE_WIFI)
    {
      broadcastAction(context, ACTION_CONNECTED_TO_WIFI);
    }
    else if (!isConnected && networkType == ConnectivityManager.TYPE_MOBILE)
    {
      broadcastAction(context, ACTION_NOT_CONNECTED_TO_MOBILE);
    }
    else if (!isConnected && networkType == ConnectivityManager.TYPE_WIFI)
    {
      broadcastAction(context, ACTION_NOT_CONNECTED_TO_WIFI);
    }
    else
    {
      Logger.i("Not handling.");
    }
    Logger.d("done");
  }

  private void handleTetherStateChangedAction(Context context, Intent intent)
  {
    Logger.d("Got a tethering state change action");
    logTetherStateChangeIntent(intent);
    // Only the active list decides the state; the available and errored lists are just logged.
    boolean isTethering = isActiveTethering(intent);
    Logger.dfmt("isTethering=%s", isTethering);
    try
    {
      // This part is "best effort".
      if (isTethering)
      {
        broadcastAction(context, ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT);
      }
      else
      {
        broadcastAction(context, ACTION_NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
      }
    }
    catch (Exception e)
    {
      ExceptionLogger.logException(e);
    }
    Logger.d("done");
  }

  private static boolean isActiveTethering(Intent intent)
  {
    ArrayList<String> activeTethered = intent.getStringArrayListExtra("activeArray");
    // A null or empty list both mean no active tethering; a list with one entry is enough to
    // report ACTION_CONNECTED_TO_TETHERING_OR_HOTSPOT.
    return !(activeTethered == null || activeTethered.isEmpty());
  }

  private static void logTetherStateChangeIntent(Intent intent)
  {
    // Runs only when Logger.SHOULD_LOG is set; a failure such as getExtras returning null is
    // caught, so logging never stops the tether handling that follows.
    if(Logger.SHOULD_LOG) {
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
