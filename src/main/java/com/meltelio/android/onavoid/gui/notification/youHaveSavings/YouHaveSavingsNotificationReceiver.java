/*
 * Responds to the alarm that YouHaveSavingsNotification sets by building a fresh notification and
 * making the decision again, which may show, reschedule or drop it.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class YouHaveSavingsNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new YouHaveSavingsNotification(context).showOrScheduleIfNeeded();
    }
}
