/*
 * One distinct notification id per notification type. Posting a type again updates its single
 * existing entry instead of adding a second one, so ids must stay unique.
 */
package com.meltelio.android.onavoid.gui.notification;

public class NotificationIds {
    public static final int APP_INSTALLATION_WATCHDOG_NOTIFICATION_ID = 0;
    public static final int APP_TRAFFIC_WATCHDOG_NOTIFICATION_ID = 1;
    public static final int DATA_PLAN_WATCHDOG_NOTIFICATION_ID = 2;
    public final static int ROAMING_STARTED_NOTIFICATION_ID = 3;
    public final static int NOTIFICATION_PLUGIN_NOTIFICATION_ID = 4;
    public final static int SERVICE_NOTIFICATION_ID = 5;
    public final static int VPN_CONFIRM_NOTIFICATION_ID = 6;
    public final static int ROAMING_FINISHED_NOTIFICATION_ID = 7;
    public static final int ROAMING_STATS_NOTIFICATION_ID = 8;
	public static final int YOU_HAVE_SAVINGS_NOTIFICATION = 9;
}
