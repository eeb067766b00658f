/*
 * Runs YouHaveSavingsNotificationReceiver by calling onReceive directly, with Joda's clock fixed,
 * a stubbed process list and rows in app_savings, then reads the shadow notification manager, the
 * shadow alarm manager and the shouldNotifyWhenSavingsAvailable setting. setUp stores the
 * threshold experiment in experimentsJson, puts the app in the background and fixes the clock at
 * noon the next day; tearDown hands Joda back to the system clock. Each test adds savings with
 * saved, may move the clock or the foreground state, then calls alarmFires one or more times.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The "you have savings" notification, as its alarm's receiver runs it. The experiment asks
 * for 1 MB saved; the device saved 2 MB.
 */
@RunWith(RobolectricTestRunner.class)
public class YouHaveSavingsNotificationTest {
    /**
     * One mebibyte, 1048576 bytes; saved(2 * MB) records 2097152 bytes.
     */
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private ExtendSettings settings;

    @Before
    public void setUp() {
        // Shadow over the application's real NotificationManager, so size and getNotification see
        // what the receiver posted.
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        settings = DaggerInjector.graph().get(ExtendSettings.class);
        // The experiment JSON the app reads from settings, with mega_bytes set to "1".
        settings.experimentsJson().set("{\"aextend_you_have_notification_bytes_threashold\": {"
                + "\"experiment_name\": \"aextend_you_have_notification_bytes_threashold\", \"group\": \"test\","
                + "\"params\": {\"mega_bytes\": {\"type\": 1, \"value\": \"1\"}}}}");
        // Tests start with the app in the background; whileTheAppIsInFrontItWaitsForALaterCall
        // switches it.
        inForeground(false);
        // A day after the install, so the first 8 hours are over and the week is not.
        setNow(new DateTime().plusDays(1).withTime(12, 0, 0, 0));
    }

    @After
    public void tearDown() {
        // Without this, the fixed millis set by setNow would stay in Joda's DateTimeUtils for
        // later tests in the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void showsInTheDaytimeOnce() {
        saved(2 * MB);

        // Noon, background, 2 MB over a 1 MB threshold: the first call posts.
        alarmFires();

        Notification shown = notifications.getNotification(NotificationIds.YOU_HAVE_SAVINGS_NOTIFICATION);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.you_have_savings_title), shown.extras.getString(Notification.EXTRA_TITLE));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the posted notification cleared, a second call posts nothing, so it is shown once
        // only.
        alarmFires();
        assertEquals(0, notifications.size());
    }

    @Test
    public void lateInTheEveningItIsScheduledForTomorrowsDaytime() {
        saved(2 * MB);
        DateTime evening = new DateTime().plusDays(1).withTime(21, 30, 0, 0);
        // 21:30 the next day, which the test expects to fall outside the daytime window.
        setNow(evening);

        alarmFires();

        assertEquals(0, notifications.size());
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Picks the scheduled alarm whose PendingIntent targets this receiver, skipping alarms for
        // other components; if several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm each : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (YouHaveSavingsNotificationReceiver.class.getName().equals(
                    Shadows.shadowOf(each.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = each;
            }
        }
        assertNotNull(alarm);
        // Expected trigger: 10:00 on the day after the evening.
        DateTime tomorrowMorning = evening.plusDays(1).withTime(10, 0, 0, 0);
        assertEquals(tomorrowMorning.getMillis(), alarm.getTriggerAtMs());
        // An 11-hour window, 39600000 ms, lets the alarm fire anywhere from 10:00 to 21:00.
        assertEquals(11 * 60 * 60 * 1000L, alarm.getWindowLengthMs());
        // Still absent, so the receiver has not given up.
        assertFalse(settings.shouldNotifyWhenSavingsAvailable().get().isPresent());
    }

    @Test
    public void neverShownOnceGivenUpAfterAWeek() {
        // Half a mebibyte, under the 1 MB threshold.
        saved(MB / 2);
        // Eight days on at noon, past the week the test expects the receiver to wait.
        setNow(new DateTime().plusDays(8).withTime(12, 0, 0, 0));
        alarmFires();
        // Having given up, the receiver stores false; get().get() would throw if the value were
        // absent.
        assertEquals(false, settings.shouldNotifyWhenSavingsAvailable().get().get());

        // Enough savings now, but the stored false keeps the notification off.
        saved(2 * MB);
        alarmFires();

        assertEquals(0, notifications.size());
    }

    @Test
    public void whileTheAppIsInFrontItWaitsForALaterCall() {
        saved(2 * MB);
        inForeground(true);
        alarmFires();
        assertEquals(0, notifications.size());
        // Nothing stored while in front, so a later call still tries.
        assertFalse(settings.shouldNotifyWhenSavingsAvailable().get().isPresent());

        inForeground(false);
        alarmFires();

        assertNotNull(notifications.getNotification(NotificationIds.YOU_HAVE_SAVINGS_NOTIFICATION));
    }

    private void alarmFires() {
        // An explicit intent for the receiver, handled synchronously on the test thread.
        new YouHaveSavingsNotificationReceiver().onReceive(app, new Intent(app, YouHaveSavingsNotificationReceiver.class));
    }

    private void saved(long bytes) {
        // Bytes before and 0 after, dated with java.util.Date, which reads the system clock rather
        // than Joda's fixed one.
        AppSavingsTable.create(app).addAppSavingsEntry(0, 0, new Date(), "com.example.maps", bytes, 0);
    }

    private static void setNow(DateTime now) {
        // Only Joda's clock is fixed; System.currentTimeMillis keeps running.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
    }

    private void inForeground(boolean foreground) {
        // The shadow ActivityManager then reports just this process, FOREGROUND or CACHED, with
        // the app's own package in its list so it matches the app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] {app.getPackageName()};
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
