// Plain stand-in for the Google Analytics for Android v2 library
// (com.google.analytics.tracking.android), written for this project from its own calls. It is not
// the vendor's code and does no network.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves queued hits from the app Tracker to an in-memory list of sent hits. The dispatch period is
 * stored only; nothing is dispatched on a timer.
 */
public class GAServiceManager {

    private static final String TAG = "AnalyticsStandIn";

    private static GAServiceManager sInstance;

    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private int dispatchPeriodSeconds;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public synchronized void dispatch() {
        List<Map<String, String>> hits = EasyTracker.getTracker().takePendingHits();
        sentHits.addAll(hits);
        if (GoogleAnalytics.isDebugEnabled()) {
            Log.i(TAG, "dispatched " + hits.size() + " hits");
        }
    }

    /**
     * Seconds between dispatches; zero or less means manual dispatch only.
     */
    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        this.dispatchPeriodSeconds = dispatchPeriodInSeconds;
    }
}
