/*
 * Schedules repeating alarms that fire as broadcasts back to this receiver, and starts the Service
 * registered for each alarm when it fires. An alarm is identified by its service name, which
 * becomes the broadcast intent's action. schedule asks AlarmHelper to schedule the alarm and
 * records the AlarmAction in a static map keyed by that name. onReceive looks the action up in
 * that map. Because the map lives only in memory, an alarm that fires in a process where schedule
 * has not run for that name is treated as unregistered and cancelled.
 */
package com.meltelio.android.common.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.utils.AlarmHelper;
import com.meltelio.android.common.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class RepeatingAlarmSchedulerReceiver extends BroadcastReceiver {

    /**
     * A container for a communication between something
     * that happens every few intervals and a service to
     * start on that interval
     */
    public static class AlarmAction {

        /**
         * Service class that onReceive starts when this alarm fires.
         */
        private final Class<? extends Service> serviceClass;
        /**
         * Used as the intent action, so it alone tells alarms apart; two actions with the same
         * name share one PendingIntent and one map entry.
         */
        private final String serviceName;
        private final long inexactAlarmIntervalMs;
        private final long firstAlarmMinDelayMs;

        public AlarmAction(
                Class<? extends Service> serviceClass,
                String serviceName,
                long inexactAlarmIntervalMs,
                long firstAlarmMinDelayMs
        ) {
            assert serviceClass != null;
            assert serviceName != null;
            this.serviceClass = serviceClass;
            this.serviceName = serviceName;
            this.inexactAlarmIntervalMs = inexactAlarmIntervalMs;
            this.firstAlarmMinDelayMs = firstAlarmMinDelayMs;
        }

        public String getServiceName() {
            return serviceName;
        }

        /**
         * Each call builds a new AlarmHelper carrying this action's interval and first delay, and
         * a broadcast PendingIntent aimed back at this receiver.
         */
        public AlarmHelper alarmHelper(final Context context) {
            return new AlarmHelper(context, inexactAlarmIntervalMs, firstAlarmMinDelayMs) {
                @Override
                protected PendingIntent pendingIntent(Context context, int alarmPendingIntentFlags) {
                    final Intent startIntent = new Intent(
                            context,
                            RepeatingAlarmSchedulerReceiver.class
                    );
                    /*
                     * We create a pending intent for starting the receiver,
                     * but make it unique by setting an action which will be used to understand what
                     * did we intend in the first place
                     */
                    startIntent.setAction(AlarmAction.this.getServiceName());
                    // Request code 0 is shared by every action; the PendingIntents still differ
                    // because intent matching compares the action string.
                    return PendingIntent.getBroadcast(
                            context,
                            0,
                            startIntent,
                            alarmPendingIntentFlags
                    );
                }

                @Override
                protected String getTargetServiceName() {
                    return AlarmAction.this.getServiceName();
                }
            };
        }
    }

    /*
     * Maps each action name to its AlarmAction, so that a received
     * broadcast can be routed to the service it was scheduled for.
     */
    private static final Map<String, AlarmAction> registeredAlarms = new HashMap<>();

    private static void schedule(Context context, AlarmAction action) {
        action.alarmHelper(context).scheduleIfMissing();
        if (registeredAlarms.containsKey(action.getServiceName())) {
            final String oldClassName = registeredAlarms.get(action.getServiceName()).serviceClass.getName();
            final String newClassName = action.serviceClass.getName();
            Logger.ifmt("action '%s' is already registered With class '%s'." +
                            "Replacing it with class '%s'.",
                    action.getServiceName(),
                    oldClassName,
                    newClassName
            );
        }
        // A later registration under the same name replaces the earlier one, so broadcasts for
        // that name then start the new service class.
        registeredAlarms.put(action.getServiceName(), action);
    }

    /**
     * Wraps the arguments in an AlarmAction and registers it through the private overload.
     */
    public static void schedule(
            Context context,
            Class<? extends Service> serviceClass,
            String serviceName,
            long inexactAlarmIntervalMs,
            long firstAlarmMinDelayMs
    ) {
        schedule(context, new AlarmAction(serviceClass, serviceName, inexactAlarmIntervalMs, firstAlarmMinDelayMs));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action carries the service name set in AlarmAction.alarmHelper, which is the map
        // key.
        String actionName = intent.getAction();
        if (actionName != null) {
            if (registeredAlarms.containsKey(actionName)) {
                final AlarmAction action = registeredAlarms.get(actionName);
                // Explicit intent naming the registered class; no extras from the broadcast are
                // passed on.
                final Intent serviceIntent = new Intent(context, action.serviceClass);
                context.startService(serviceIntent);
            } else {
                Logger.efmt("action '%s' is not registered - canceling", actionName);
                // Cancelling keeps an alarm that no longer has a registered handler from firing
                // again.
                cancelAlarmForAction(context, actionName);
            }
        } else {
            Logger.efmt("actionName is null");
        }
    }

    /**
     * Rebuilds the same intent shape used for scheduling (same component, same action, request
     * code 0) so that getBroadcast matches the existing PendingIntent.
     */
    public void cancelAlarmForAction(Context context, String action) {
        final Intent startIntent = new Intent(
                context,
                RepeatingAlarmSchedulerReceiver.class
        );
        startIntent.setAction(action);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent when
        // none matches, which is how a missing alarm is detected.
        final PendingIntent p = PendingIntent.getBroadcast(
                context,
                0,
                startIntent,
                PendingIntent.FLAG_NO_CREATE
        );
        if (p != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(p);
            Logger.ifmt("action '%s' was found and will be canceled", action);
        } else {
            Logger.ifmt("action '%s' can not be found and will not be canceled", action);
        }
    }

}
