/*
 * Holds one widget row in final fields: the app's package, bytes saved this cycle, its icon and
 * its display name.
 */
package com.meltelio.android.onavoid.widget.model;

import android.graphics.drawable.Drawable;

public class WidgetItem {

    public final String packageName;
    public final long amountData;
    public final Drawable icon;
    public final String appName;

    public WidgetItem(String packageName, long amountData, Drawable icon, String appName) {
        this.packageName = packageName;
        this.amountData = amountData;
        this.icon = icon;
        this.appName = appName;
    }
}
