/*
 * Builds an ongoing notification whose title and ticker are the app name and whose body is the
 * given text; tapping it opens LauncherActivity.
 */
package com.meltelio.android.onavoid.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;

public class PersistentServiceNotification {

    public static Notification get(Context context, String text) {

        int icon = R.drawable.vpn_reconnect_notification_icon;
        CharSequence contentTitle = context.getText(R.string.app_name);
        CharSequence tickerText = contentTitle;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // The ongoing flag stops the user from dismissing it with "clear all".
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent serviceIntent = new Intent(context, LauncherActivity.class);
        // Request code 0 and flags 0 mean repeated calls with this same intent match and reuse one
        // existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, serviceIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, text, contentIntent);

        return notification;
    }
}
