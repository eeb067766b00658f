/*
 * Reads the alarms that application start left in Robolectric's alarm manager and replays each
 * alarm's saved intent into the receiver by hand, checking which service it starts. A second test
 * adds an alarm whose action the receiver has no service for and checks that the receiver starts
 * nothing and removes that alarm.
 */
package com.meltelio.android.common.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.meltelio.android.onavoid.service.ExtendPingIntentService;
import com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Each alarm the application set at start fires its service.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatingAlarmSchedulerReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow wraps the app's own alarm manager, so it sees the alarms the application set
     * while starting.
     */
    private final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);

    @Test
    public void eachAlarmStartsTheServiceItNames() {
        // Maps each alarm action to the service it must start; entries are removed as they are
        // matched, so a repeated action fails on a null lookup and a missing one leaves the map
        // non-empty at the end.
        Map<String, Class<?>> expected = new HashMap<String, Class<?>>();
        expected.put("ExtendPingIntentService", ExtendPingIntentService.class);
        expected.put("ExtendExperimentIntentService", ExtendExperimentIntentService.class);
        expected.put("ExtendTableSyncSchedulerService", ExtendTableSyncSchedulerService.class);

        // Exactly as many alarms as expected actions, three here, must be scheduled.
        assertEquals(expected.size(), alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved intent of the alarm's PendingIntent is the broadcast the alarm would send
            // when it fires.
            Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
            // Clearing first means the next started service can only come from this one onReceive
            // call.
            shadowApp.clearStartedServices();

            new RepeatingAlarmSchedulerReceiver().onReceive(app, fired);

            Intent started = shadowApp.getNextStartedService();
            // The action is the failure message, so a failing assertion names the alarm.
            assertEquals(fired.getAction(), expected.remove(fired.getAction()).getName(),
                    started.getComponent().getClassName());
        }
        assertEquals(0, expected.size());
    }

    @Test
    public void anAlarmForAnUnknownActionIsCancelled() {
        // The action names no service the receiver knows.
        Intent stale = new Intent(app, RepeatingAlarmSchedulerReceiver.class).setAction("RemovedService");
        PendingIntent operation = PendingIntent.getBroadcast(app, 0, stale, 0);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, operation);
        // The count is taken after the extra alarm is added, so one fewer afterwards means that
        // only that one alarm was removed.
        int scheduled = alarms.getScheduledAlarms().size();
        shadowApp.clearStartedServices();

        new RepeatingAlarmSchedulerReceiver().onReceive(app, stale);

        assertNull(shadowApp.getNextStartedService());
        assertEquals(scheduled - 1, alarms.getScheduledAlarms().size());
        // No alarm left may carry the unknown action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(false, "RemovedService".equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction()));
        }
    }
}
