/*
 * Implements the shared notification wrapper on top of the Android system NotificationManager. It
 * posts, replaces or removes notifications by id using the injected Context.
 */
package com.meltelio.android.onavoid.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.meltelio.android.common.utils.NotificationManagerWrapper;

import javax.inject.Inject;

public class MeltelioNotificationManager implements NotificationManagerWrapper {
    private final Context context;

    @Inject
    public MeltelioNotificationManager(Context context) {
        this.context = context;
    }

    @Override
    public void update(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }

    @Override
    public void cancel(int id) {
        getNotificationManager().cancel(id);
    }

    /**
     * Fetches the system service on each call instead of keeping it in a field.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
