/*
 * Notification shown when roaming ends. It names the visited country and the bytes saved,
 * formatted by SizeFormatter.legacyFormat. No tap action is set. Auto-cancel removes it when
 * tapped.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Notification;
import android.content.Context;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;

public class RoamingFinishedNotification extends MeltelioNotification {
	private final long bytesSaved;
	private final String countryName;
	private final SizeFormatter sizeFormatter;

    public RoamingFinishedNotification(Context context, String countryName, long bytesSaved, SizeFormatter sizeFormatter) {
    	super(NotificationIds.ROAMING_FINISHED_NOTIFICATION_ID, context);
    	
    	this.bytesSaved = bytesSaved;
    	this.countryName = countryName;
    	this.sizeFormatter = sizeFormatter;
    }
    
	@Override
	protected Notification buildNotification() {
		// The text is built at show time from the values fixed in the constructor.
		return getBuilder().setContentTitle("Welcome back home")
	    					.setContentText("In your trip to " + countryName + ", you've saved " + sizeFormatter.legacyFormat(bytesSaved))
	    					.setSmallIcon(R.drawable.ic_notify_home)
	    					.setAutoCancel(true)
	    					.build();
	}
}
