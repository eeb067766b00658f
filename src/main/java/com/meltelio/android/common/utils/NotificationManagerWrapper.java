package com.meltelio.android.common.utils;

import android.app.Notification;

/**
 * Shows and removes notifications by id, so callers need not hold the system NotificationManager.
 */
public interface NotificationManagerWrapper {

    /**
     * Shows the notification, replacing any shown earlier with the same id.
     */
    public void update(int id, Notification notification);

    public void cancel(int id);
}
