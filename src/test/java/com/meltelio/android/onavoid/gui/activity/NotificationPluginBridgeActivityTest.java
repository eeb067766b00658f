/*
 * Drives the notification bridge activity under Robolectric. In the first test a server payload
 * goes through the notification plugin's sync, the posted notification's content intent is pulled
 * from the shadow notification manager, and that intent is fed to the bridge. The other two tests
 * hand-build bridge intents whose extras carry the same keys as the payload. The bridge's next
 * started activity shows where a tap leads, and every launch is expected to finish at once.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meltelio.android.onavoid.client.plugins.NotificationPlugin;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A server notification's tap goes through the bridge, which opens what the notification names
 * and never one of this app's non-exported activities.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginBridgeActivityTest {
    /**
     * The plugin builds its notification against this context, and the hand-built intents target
     * the bridge through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the bridge with the intent and returns it, resumed and (always) finishing. */
    private NotificationPluginBridgeActivity bridge(Intent intent) {
        // setup() runs create, start and resume, so any forwarding has already happened by the
        // time get() returns.
        NotificationPluginBridgeActivity activity =
                Robolectric.buildActivity(NotificationPluginBridgeActivity.class, intent).setup().get();
        // Checked whether or not the bridge started something, so a refused tap must still close
        // the screen.
        assertTrue(activity.isFinishing());
        return activity;
    }

    private Intent notificationTap(String json) throws Exception {
        // Syncing the JSON makes the plugin post its notification under the fixed plugin id, which
        // is looked up next.
        new NotificationPlugin(app).onSync(json);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationIds.NOTIFICATION_PLUGIN_NOTIFICATION_ID);
        // The saved intent is the one wrapped in the notification's PendingIntent, so it is
        // exactly what a tap would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void serverNotificationOpensTheActivityItNames() throws Exception {
        Intent tap = notificationTap("{\"title\": \"t\", \"message\": \"m\", \"id\": 12,"
                + " \"package_name\": \"com.example.store\", \"class_name\": \"com.example.store.Offer\"}");
        // The tap opens the bridge itself, never the named class directly.
        assertEquals(NotificationPluginBridgeActivity.class.getName(), tap.getComponent().getClassName());

        Intent next = shadowOf(bridge(tap)).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.store", "com.example.store.Offer"), next.getComponent());
    }

    @Test
    public void actionAndUriAreForwarded() {
        Intent tap = new Intent(app, NotificationPluginBridgeActivity.class).putExtra("id", 3)
                .putExtra("action", Intent.ACTION_VIEW).putExtra("uri", "http://example.com/offer");

        Intent next = shadowOf(bridge(tap)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("http://example.com/offer"), next.getData());
    }

    @Test
    public void refusesThisAppsNonExportedActivitiesButNotItsExportedOnes() {
        Intent internal = new Intent(app, NotificationPluginBridgeActivity.class).putExtra("id", 5)
                .putExtra("package_name", app.getPackageName())
                .putExtra("class_name", OverviewActivity.class.getName());
        // A null next activity means the bridge finished without starting anything, because the
        // package is this app and the class is not exported.
        assertNull(shadowOf(bridge(internal)).getNextStartedActivity());

        // Copies every extra from the refused intent and swaps only the class name, so the
        // exported flag is the single difference between the two launches.
        Intent exported = new Intent(internal).putExtra("class_name", NewSettingsActivity.class.getName());
        assertEquals(NewSettingsActivity.class.getName(),
                shadowOf(bridge(exported)).getNextStartedActivity().getComponent().getClassName());
    }
}
