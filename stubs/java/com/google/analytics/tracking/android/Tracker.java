// Plain stand-in for the Google Analytics for Android v2 library
// (com.google.analytics.tracking.android), written for this project from its own calls. It is not
// the vendor's code and does no network.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds hits from view and event calls and keeps them in memory until GAServiceManager.dispatch
 * takes them.
 */
public class Tracker {

    private static final String TAG = "AnalyticsStandIn";

    private final List<Map<String, String>> pendingHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void sendView(String appScreen) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", "appview");
        hit.put("screen", appScreen);
        queue(hit);
    }

    /**
     * A null value leaves the value field out of the hit.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        if (value != null) {
            hit.put("value", String.valueOf(value));
        }
        queue(hit);
    }

    private synchronized void queue(Map<String, String> hit) {
        pendingHits.add(hit);
        if (GoogleAnalytics.isDebugEnabled()) {
            Log.i(TAG, "queued hit " + hit);
        }
    }

    /**
     * Hands over every queued hit, oldest first, and empties the queue.
     */
    synchronized List<Map<String, String>> takePendingHits() {
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>(pendingHits);
        pendingHits.clear();
        return hits;
    }
}
