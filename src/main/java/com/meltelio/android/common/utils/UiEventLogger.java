/*
 * Records UI and VPN events. Each trackUi call logs a readable line at once and, if a tracker is
 * installed, passes the event with its time and extra parameters to that tracker on a background
 * executor. The tracker sits in a static field set once through configureTable; events tracked
 * before that are only logged, with a warning. The two enums give the names of the events and of
 * the screens, widgets and services where they happen.
 */
package com.meltelio.android.common.utils;

import android.util.Log;

import java.util.Date;

@Deprecated
public class UiEventLogger {

    public enum UiEvent {
        ENTERED_SCREEN,
        LEFT_SCREEN,
        SHARED,
        SWITCHED_TIME_FRAME,
        TAPPED_BUTTON,
        SETUP_DATA_PLAN,
        SENT_NOTIFICATION,
        CUSTOM_ACTION,
        SENT_TOAST,
        CAUGHT_NOTIFICATION,

        ENABLED_APP_WIDGET,
        DISABLED_APP_WIDGET,

        VPN_ENABLED,
        VPN_REVOKED,
        VPN_RESTARTED,
        VPN_UNAPPROVED,
        VPN_DISABLED,
        VPN_CONNECTED,
        VPN_DISCONNECTED,
        VPN_MOBILE_CONNECTED,
        VPN_MOBILE_DISCONNECTED,
        VPN_WIFI_CONNECTED,
        VPN_WIFI_DISCONNECTED,
        VPN_TETHERING_OR_HOSTPOT_CONNECTED,
        VPN_TETHERING_OR_HOSTPOT_DISCONNECTED
    }

    public enum UiElement {
        OVERVIEW_SCREEN,

        DATA_PLAN_ADVICE_SCREEN,
        DATA_PLAN_ADVICE_SCREEN_EMPTY,
        APP_WATCH_SCREEN,
        APP_WATCH_SCREEN_EMPTY,
        APP_PROFILE_SCREEN,
        USAGE_PROFILE_SCREEN,
        DATA_PLAN_CHOICE_SCREEN,
        DATA_PLAN_SETUP_SCREEN,
        DATA_PLAN_SETUP_CYCLE_START_SCREEN,

        ROAMING_SETUP_SCREEN,
        ROAMING_SETUP_PAY_PER_USE_SCREEN,
        ROAMING_SETUP_PREPAID_SCREEN,
        ROAMING_SETUP_PRESET_SCREEN,
        ROAMING_SETUP_UNLIMITED_SCREEN,

        SETTINGS_SCREEN,

        APP_INSTALLATION_WATCHDOG,
        APP_KILLER_WATCHDOG,
        APP_TRAFFIC_WATCHDOG,
        DATA_PLAN_WATCHDOG,
        ROAMING_WATCHDOG,
        NOTIFICATION_PLUGIN,

        BACKGROUND_SERVICE,
        RATE_US_DIALOG,

        DATA_USAGE_APP_WIDGET,
        APP_WATCH_APP_WIDGET,
        LIVE_USAGE_APP_WIDGET,

        DB_RETRY_HACK,

        COMPRESSION_SERVICE,
    }

    /**
     * Set at most once; later configureTable calls keep the first tracker and log a warning.
     */
    private static UiEventTracker uiEventTable = null;

    private static final ThreadedSerialExecutor executor = ThreadedSerialExecutor.createWithDefaultExecutor();

    public static void configureTable(UiEventTracker uiEventTracker) {
        if (uiEventTable == null) {
            uiEventTable = uiEventTracker;
        } else {
            Logger.w("Double initialization encountered...");
        }
    }

    public static boolean tableNotConfigured() {
        return uiEventTable == null;
    }

    public static void trackUi(UiElement element, UiEvent event, String... extraParams) {
        try {
            // Builds text such as "element=OVERVIEW_SCREEN, event=SHARED [ a b ]"; with no extras
            // it ends "[ ]".
            String text = "element=" + element + ", event=" + event + " [ ";
            for (String param : extraParams) {
                text += param + " ";
            }
            text += "]";
            Logger.i(text);
            if (uiEventTable != null) {
                // The date is taken here, at the call, so the stored time does not depend on when
                // the executor runs the task.
                asyncAddUiTrackingEntry(new Date(), element, event, extraParams);
            } else {
                Logger.w("Table wasn't initialized!");
            }
        } catch (Exception e) {
            Logger.w("Got exception: " + Log.getStackTraceString(e));
        }
    }

    private static void asyncAddUiTrackingEntry(final java.util.Date date, final UiElement element,
                                                final UiEvent event, final String... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiEventTable != null) {
                    uiEventTable.addUiTrackingEntry(date, element, event, params);
                }
            }
        });
    }

    public static void trackUi(UiElement element, UiEvent event) {
        // Passes an empty array, so the log line shows "[ ]".
        trackUi(element, event, new String[]{});
    }

    /**
     * Receives each entry on the executor thread, with the date taken when trackUi was called.
     */
    public static interface UiEventTracker {
        public void addUiTrackingEntry(java.util.Date date, UiElement element, UiEvent event, String... params);
    }
}
