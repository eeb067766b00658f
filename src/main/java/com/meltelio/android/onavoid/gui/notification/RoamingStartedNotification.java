/*
 * Notification shown when roaming begins. Its title names the country reported by MobileUtilsImpl.
 * Tapping it opens RoamingNotificationConfigurationActivity and dismisses it.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Notification;
import android.content.Context;

import com.meltelio.android.common.utils.MobileUtilsImpl;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.RoamingNotificationConfigurationActivity;

public class RoamingStartedNotification extends MeltelioNotification {
    public RoamingStartedNotification(Context context) {
    	super(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID, context);
    }
    
    private String getLocalizedTitle() {
    	// The country is looked up each time the notification is built, not once in the
    	// constructor.
    	String countryName = (new MobileUtilsImpl(this.context)).getLocalCountryName();
    	// A null country name falls back to a generic title rather than putting "null" into the
    	// text.
    	return (countryName == null) ? "Enjoy your trip" : ("Welcome to " + countryName);
    }
    
	@Override
	protected Notification buildNotification() {
		return getBuilder().setContentTitle(getLocalizedTitle())
	    					.setContentText("Meltelio roaming protection enabled")
	    					.setSmallIcon(R.drawable.ic_notify_roaming)
	    					.setContentIntent(createPendingIntentFor(RoamingNotificationConfigurationActivity.class))
	    					.setAutoCancel(true)
	    					.build();
	}
}
