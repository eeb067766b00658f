/*
 * Callbacks for connectivity changes to mobile, Wi-Fi and tethering or hotspot, each with a
 * connected and a not-connected form.
 */
package com.meltelio.android.common14.monitor;

public interface NetworkStateListener {
    void onConnectedToMobile();

    void onConnectedToWifi();

    void onConnectedToTetheringOrHotspot();

    void onNotConnectedToMobile();

    void onNotConnectedToTetheringOrHotspot();

    void onNotConnectedToWifi();
}
