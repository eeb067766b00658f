/*
 * Ongoing notification asking the user to approve the VPN connection again. Tapping the body opens
 * either a caller-given activity or PreVpnActivity. A separate action starts PreVpnActivity in
 * immediate-confirm mode with initiator "notification". Each show also records a
 * "reconnect_to_vpn_notification_displayed" event through the injected Eventer.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.PreVpnActivity;

import javax.inject.Inject;

public class VpnNeedsApprovalNotification extends MeltelioNotification {

    private final Class<? extends Activity> targetActivity;
    /**
     * Filled by DaggerInjector.inject in the constructor, so it is set before show can be called.
     */
    @Inject Eventer eventer;
    
    public VpnNeedsApprovalNotification(Context context) {
    	// A null target makes the body tap fall back to PreVpnActivity's default intent.
    	this(context, null);
    }
    
    public VpnNeedsApprovalNotification(Context context, Class<? extends Activity> targetActivity) {
    	super(NotificationIds.VPN_CONFIRM_NOTIFICATION_ID, context);
    	
        this.targetActivity = targetActivity;
        // Injection runs after the superclass constructor, so context is already set when members
        // are injected.
        DaggerInjector.inject(this);
    }

    @Override
	protected Notification buildNotification() {
		// The distinct request codes 0 and 1 keep the two PendingIntents separate, since
		// PendingIntent matching ignores intent extras.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, targetActivity != null ? new Intent(context, targetActivity) : PreVpnActivity.intent(context).build(), 0);
		PendingIntent confirmImmediatlyPendingIntent = PendingIntent.getActivity(
				context,
				1,
				PreVpnActivity.intent(context).confirmImmediately().withInitiator("notification").build(),
				Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return getBuilder().setContentTitle(context.getString(R.string.vpn_reconnect_notification_header))
    					   .setContentText(context.getString(R.string.vpn_reconnect_notification_text))
    					   .setSmallIcon(R.drawable.vpn_reconnect_notification_icon)
    					   .setContentIntent(notifyPendingIntent)
    					   .setOngoing(true)
    					   .addAction(R.drawable.notification_activate_now, "Activate immediately", confirmImmediatlyPendingIntent)
    					   .setColor(context.getResources().getColor(R.color.red_9))
    					   .build();
	}
    
    @Override
    public void show() {
    	super.show();
        // The event is recorded only after the notification has been posted, once per show call.
        eventer.addEvent("reconnect_to_vpn_notification_displayed");
    }

}
