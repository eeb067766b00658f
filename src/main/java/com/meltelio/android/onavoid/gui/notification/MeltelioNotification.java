/*
 * Base for the app's status-bar notifications. Subclasses build the Notification content. This
 * class posts it or cancels it through NotificationManager under the fixed id given at
 * construction. Showing again with the same id replaces the earlier notification.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public abstract class MeltelioNotification {
    private final int id;
    protected final Context context;

    public MeltelioNotification(int id, Context context) {
    	this.id = id;
    	// Keeps the application context so a notification object does not hold an Activity; a null
    	// context stays null, and show or hide would then throw NullPointerException.
    	this.context = context != null ? context.getApplicationContext() : null;
    }
    
    protected abstract Notification buildNotification();
    
    protected PendingIntent createPendingIntentFor(Class<? extends Activity> activity) {
    	// Request code 0 and no flags; callers that need several distinct PendingIntents must vary
    	// the request code themselves.
    	return PendingIntent.getActivity(context, 0, new Intent(context, activity), 0);
    }
    
    protected NotificationCompat.Builder getBuilder() {
    	return new NotificationCompat.Builder(context);
    }
    
    public void show() {
        getNotificationManager().notify(id, buildNotification());
    }
    
    public void hide() {
        getNotificationManager().cancel(id);
    }
    
    private NotificationManager getNotificationManager() {
    	return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
