package com.meltelio.android.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

/**
 * Schedules and cancels one inexact repeating alarm. Subclasses say which PendingIntent the alarm
 * fires; that intent's existence is what tells whether the alarm is scheduled.
 */
public abstract class AlarmHelper {

    private final Context context;
    private final long intervalMs;
    private final long firstDelayMs;

    public AlarmHelper(Context context, long intervalMs, long firstDelayMs) {
        this.context = context;
        this.intervalMs = intervalMs;
        this.firstDelayMs = firstDelayMs;
    }

    /**
     * The PendingIntent the alarm fires, built with the given PendingIntent flags. With
     * FLAG_NO_CREATE this returns null when no such intent exists.
     */
    protected abstract PendingIntent pendingIntent(Context context, int flags);

    /**
     * Names the alarm's target in log lines.
     */
    protected abstract String getTargetServiceName();

    /**
     * Sets the alarm unless its PendingIntent already exists. The first alarm comes no sooner than
     * firstDelayMs from now, then about every intervalMs; it does not wake the device.
     */
    public void scheduleIfMissing() {
        if (pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            Logger.ifmt("alarm for '%s' is already scheduled", getTargetServiceName());
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + firstDelayMs,
                intervalMs,
                pendingIntent(context, 0));
        Logger.ifmt("scheduled alarm for '%s' every %s ms, first after %s ms",
                getTargetServiceName(), intervalMs, firstDelayMs);
    }

    /**
     * Cancels the alarm and its PendingIntent, if they exist.
     */
    public void cancel() {
        PendingIntent pendingIntent = pendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            Logger.ifmt("canceled alarm for '%s'", getTargetServiceName());
        }
    }
}
