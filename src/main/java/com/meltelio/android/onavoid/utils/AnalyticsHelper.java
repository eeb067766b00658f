/*
 * Returns the AnalyticsUtils for a context, always under one fixed tracking property.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;

public class AnalyticsHelper {

    public static AnalyticsUtils getInstance(Context context) {
        return AnalyticsUtils.getInstance(context, "UA-00000000-0");
    }
}
