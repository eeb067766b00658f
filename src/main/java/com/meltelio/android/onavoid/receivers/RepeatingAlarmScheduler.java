/*
 * Registers three repeating alarms, after first cancelling the ping and table-sync alarms set
 * through those services' own AlarmHelper objects: ping every hour, experiments every day, and
 * table sync every 30 minutes.
 */
package com.meltelio.android.onavoid.receivers;

import android.content.Context;
import android.text.format.DateUtils;

import com.meltelio.android.common.receivers.RepeatingAlarmSchedulerReceiver;
import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.onavoid.service.ExtendPingIntentService;
import com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;

import org.joda.time.Duration;

public class RepeatingAlarmScheduler {

    public static void scheduleAlarms(Context context) {
        // Runs before scheduling so the alarms made through the AlarmHelper path are removed and
        // only the ones scheduled below stay active.
        cancelOldAlarms(context);

        RepeatingAlarmSchedulerReceiver.schedule(context, ExtendPingIntentService.class,
                "ExtendPingIntentService", DateUtils.HOUR_IN_MILLIS, 0);

        RepeatingAlarmSchedulerReceiver.schedule(context, ExtendExperimentIntentService.class,
                "ExtendExperimentIntentService", DateUtils.DAY_IN_MILLIS, 0);

        // 30 minutes is 1,800,000 ms; the last argument here is 300,000 ms (five minutes), where
        // the other two alarms pass 0.
        RepeatingAlarmSchedulerReceiver.schedule(context, ExtendTableSyncSchedulerService.class,
                "ExtendTableSyncSchedulerService", DateUtils.MINUTE_IN_MILLIS * 30,
                Duration.standardMinutes(5).getMillis());
    }

    private static void cancelOldAlarms(Context context) {
        TableSyncSchedulerService.alarmHelper(context, ExtendTableSyncSchedulerService.class).cancel();
        ExtendPingIntentService.alarmHelper(context).cancel();
    }
}
