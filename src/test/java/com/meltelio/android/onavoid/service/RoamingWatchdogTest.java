/*
 * Drives the roaming watchdog end to end by faking the telephony roaming flag and network country,
 * then sending a connected-mobile connectivity broadcast and draining the main looper before
 * asserting. The tests check the started and finished notifications, the roaming state and country
 * kept in SystemRepository, the trip savings text built from AppSavingsTable rows, the dialog that
 * turns stats off, and the event a stub back end records. setRoaming must come before
 * connectivityChangeToMobile, since the broadcast is what makes the watchdog read the telephony
 * state. Most tests hook things up with BackgroundService.setupGlobalState; the first uses
 * startRegistered against a running BackEndServer.
 */
package com.meltelio.android.onavoid.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.RoamingNotificationConfigurationActivity;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.NotifiedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A connectivity change the system broadcasts reaches the roaming watchdog that
 * setupGlobalState hooked to NetworkStateMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamingWatchdogTest {
    /**
     * Binary megabyte, so the savings sizes are exact byte counts; for example 5 * MB / 2 =
     * 2621440 bytes.
     */
    private static final long MB = 1024 * 1024;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Lets a test read what was posted under each notification id; the assertNull checks rely on a
     * canceled or never-posted id reading as null.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        BackgroundWork.freshProcess();
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void roamingStartRaisesTheStartedNotificationAndEvent() throws Exception {
        BackEndServer server = BackgroundWork.startBackEnd();
        try {
            BackgroundWork.startRegistered(server);
            // Events the back end records are looked up by this device pid.
            final String pid = server.getDevices().get(0).pid;

            setRoaming(true, "fr");
            // The receiver runs on the main looper, which the helper drains, so the notification
            // and repository state can be checked at once.
            connectivityChangeToMobile();

            Notification started = notifications.getNotification(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID);
            assertNotNull(started);
            // The "fr" country code is shown by its country name in the title.
            assertEquals("Welcome to France", started.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(SystemRepository.getInstance().getLastRoamingState());
            // Reporting to the back end is not finished when the broadcast returns, so the test
            // polls until the server holds an event for this pid.
            BackgroundWork.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !server.getNotifiedEvents(pid).isEmpty();
                }
            });
            NotifiedEvent event = server.getNotifiedEvents(pid).get(0);
            assertTrue(event.isRoamingStarted());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            server.stop();
        }
    }

    @Test
    public void roamingEndRaisesFinishedWithTheTripsSavings() throws Exception {
        BackgroundService.setupGlobalState(app);
        AppSavingsTable savings = AppSavingsTable.create(app);
        savings.addAppSavingsEntry(1, 1, new Date(), "com.example.old", 10 * MB, 0);
        // Savings are the first size minus the second, and only the last trip id counts: trip 2
        // gives (3 MB - 1 MB) + (1 MB - 0.5 MB) = 2.5 MB, while trip 1's 10 MB is left out.
        savings.addAppSavingsEntry(2, 1, new Date(), "com.example.maps", 3 * MB, MB);
        savings.addAppSavingsEntry(2, 1, new Date(), "com.example.mail", MB, MB / 2);
        setRoaming(true, "fr");
        connectivityChangeToMobile();
        assertNotNull(notifications.getNotification(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID));
        // A change while roaming records the country the trip is in.
        connectivityChangeToMobile();

        // The country is now "us", yet the finished text must still name France, the country
        // recorded while roaming.
        setRoaming(false, "us");
        connectivityChangeToMobile();

        // Ending the trip removes the started notification as it posts the finished one.
        assertNull(notifications.getNotification(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID));
        Notification finished = notifications.getNotification(NotificationIds.ROAMING_FINISHED_NOTIFICATION_ID);
        assertNotNull(finished);
        // The last trip (2) saved 2.5 MB.
        assertEquals("In your trip to France, you've saved " + new SizeFormatter(app.getResources()).legacyFormat(5 * MB / 2),
                finished.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(false, SystemRepository.getInstance().getLastRoamingState());
    }

    @Test
    public void aTripWithNoChangeOnTheWayIsNamedByTheCountryItStartedIn() throws Exception {
        BackgroundService.setupGlobalState(app);
        // Where the previous trip went.
        SystemRepository.getInstance().setLastRoamingCountryName("France");
        // Trip 1 saves 3 MB - 1 MB = 2 MB, over the 1 MB threshold, so a finished notification is
        // posted.
        AppSavingsTable.create(app).addAppSavingsEntry(1, 1, new Date(), "com.example.maps", 3 * MB, MB);

        // No broadcast arrives while roaming, so the trip must be named Spain, from its start, not
        // the stale France set above.
        setRoaming(true, "es");
        connectivityChangeToMobile();
        setRoaming(false, "us");
        connectivityChangeToMobile();

        String text = notifications.getNotification(NotificationIds.ROAMING_FINISHED_NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TEXT);
        // The text doubles as the failure message, so a mismatch shows what was posted.
        assertTrue(text, text.startsWith("In your trip to Spain,"));
    }

    @Test
    public void dontShowMeStatsTickedInTheStartedNotificationsDialogTurnsStatsOff() throws Exception {
        BackgroundService.setupGlobalState(app);
        setRoaming(true, "fr");
        connectivityChangeToMobile();
        Notification started = notifications.getNotification(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID);

        // The started notification's content intent opens the configuration activity; building it
        // with the saved intent is what tapping the notification would do.
        Robolectric.buildActivity(RoamingNotificationConfigurationActivity.class,
                Shadows.shadowOf(started.contentIntent).getSavedIntent()).setup();
        // The dialog the activity showed during setup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the setting is read.
        ShadowLooper.idleMainLooper();

        assertFalse(SystemRepository.getInstance().getShouldShowRoamingStats());
    }

    @Test
    public void aTripThatSavedOneMegabyteOrLessEndsWithoutTheFinishedNotification() throws Exception {
        BackgroundService.setupGlobalState(app);
        // Marks a trip as already under way, so a single broadcast with roaming off ends it
        // without a start.
        SystemRepository.getInstance().setLastRoamingState(true);
        // 2 MB - 1 MB = exactly 1 MB, the boundary value that must still produce no finished
        // notification.
        AppSavingsTable.create(app).addAppSavingsEntry(4, 1, new Date(), "com.example.maps", 2 * MB, MB);

        setRoaming(false, "us");
        connectivityChangeToMobile();

        assertNull(notifications.getNotification(NotificationIds.ROAMING_FINISHED_NOTIFICATION_ID));
    }

    @Test
    public void noNotificationWhenAutoDetectIsOff() throws Exception {
        BackgroundService.setupGlobalState(app);
        SystemRepository.getInstance().setShouldAutoDetectRoaming(false);

        setRoaming(true, "fr");
        connectivityChangeToMobile();

        assertNull(notifications.getNotification(NotificationIds.ROAMING_STARTED_NOTIFICATION_ID));
        // The state is still followed, so turning detection on later does not raise a stale start.
        assertTrue(SystemRepository.getInstance().getLastRoamingState());
    }

    /**
     * Only changes the shadow telephony state; nothing reacts until the next connectivity
     * broadcast.
     */
    private void setRoaming(boolean roaming, String countryIso) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setIsNetworkRoaming(roaming);
        Shadows.shadowOf(telephony).setNetworkCountryIso(countryIso);
    }

    private void connectivityChangeToMobile() {
        // A connected mobile network: type TYPE_MOBILE, subtype 0, available.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        // Delivers the broadcast to registered receivers before returning, so callers can assert
        // right away.
        ShadowLooper.idleMainLooper();
    }
}
