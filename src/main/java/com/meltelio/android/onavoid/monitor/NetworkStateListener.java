/*
 * Callbacks for gaining and losing mobile, Wi-Fi and tethering or hotspot connectivity, each fired
 * by NetworkStateMonitor from its matching action.
 */
package com.meltelio.android.onavoid.monitor;

public interface NetworkStateListener 
{
  void onConnectedToMobile();

  void onConnectedToWifi();

  void onConnectedToTetheringOrHotspot();

  void onNotConnectedToMobile();

  void onNotConnectedToWifi();

  void onNotConnectedToTetheringOrHotspot();
}
