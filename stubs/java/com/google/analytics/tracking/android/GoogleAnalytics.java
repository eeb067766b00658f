// Plain stand-in for the Google Analytics for Android v2 library
// (com.google.analytics.tracking.android), written for this project from its own calls. It is not
// the vendor's code and does no network.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Process-wide analytics settings. Only the debug flag is kept; with it on, queued and dispatched
 * hits are written to the Android log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private volatile boolean debug = false;

    private GoogleAnalytics() {
    }

    /**
     * The context is not needed by this stand-in; every call returns the same instance.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    static synchronized boolean isDebugEnabled() {
        return sInstance != null && sInstance.debug;
    }
}
