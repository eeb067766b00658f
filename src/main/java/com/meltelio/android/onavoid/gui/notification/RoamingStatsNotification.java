/*
 * Mid-trip roaming reminder that shows the bytes saved so far, formatted by
 * SizeFormatter.legacyFormat. It reuses the roaming icon, sets no tap action and is cleared when
 * tapped.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Notification;
import android.content.Context;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;

public class RoamingStatsNotification extends MeltelioNotification {
	private final long bytesSaved;
	private final SizeFormatter sizeFormatter;

	public RoamingStatsNotification(Context context, long bytesSaved, SizeFormatter sizeFormatter) {
		super(NotificationIds.ROAMING_STATS_NOTIFICATION_ID, context);
		
		this.bytesSaved = bytesSaved;
    	this.sizeFormatter = sizeFormatter;
	}

	@Override
	protected Notification buildNotification() {
		return getBuilder().setContentTitle("Enjoying your trip?")
	    					.setContentText("So far in your trip, you've saved " + sizeFormatter.legacyFormat(bytesSaved))
	    					.setSmallIcon(R.drawable.ic_notify_roaming)
	    					.setAutoCancel(true)
	    					.build();
	}

}
