// Plain stand-in for the Google Analytics for Android v2 library
// (com.google.analytics.tracking.android), written for this project from its own calls. It is not
// the vendor's code and does no network.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Owns the single app Tracker and turns activity starts into screen views. When the last started
 * activity stops, the queued hits are dispatched.
 */
public class EasyTracker {

    private static EasyTracker sInstance;

    private final Tracker tracker = new Tracker();

    private Context context;
    private int startedActivities = 0;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /**
     * The same Tracker as getInstance() holds.
     */
    public static Tracker getTracker() {
        return getInstance().tracker;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sends a view named after the activity's class.
     */
    public void activityStart(Activity activity) {
        synchronized (this) {
            startedActivities++;
        }
        tracker.sendView(activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        boolean lastStopped;
        synchronized (this) {
            if (startedActivities > 0) {
                startedActivities--;
            }
            lastStopped = startedActivities == 0;
        }
        if (lastStopped) {
            GAServiceManager.getInstance().dispatch();
        }
    }
}
