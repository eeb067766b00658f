/*
 * Logs page views to the analytics singleton for one activity. The page is named after the last
 * dot-separated part of the activity's local class name, and trackSubPage adds a sub-path to that
 * name.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;

import com.meltelio.android.common.utils.AnalyticsUtils;

public class TrackedActivityHelper {
    private final Activity activity;

    public TrackedActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void trackResume() {
        analytics().trackPageView("/" + getTrackedPageName());
    }

    public void trackSubPage(String subPagePath){
        analytics().trackPageView("/" + getTrackedPageName() + "/"+ subPagePath);
    }

    public AnalyticsUtils analytics() {
        return AnalyticsUtils.getInstance(activity);
    }

    private String getTrackedPageName() {
        String[] splitClassName = activity.getLocalClassName().split("\\.");
        // Example: "main.HomeActivity" gives "/HomeActivity". If the split returns no parts, the
        // whole name is used.
        return splitClassName.length < 1 ? activity.getLocalClassName() : splitClassName[splitClassName.length - 1];
    }
}
