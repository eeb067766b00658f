/*
 * Sends the boot and package-replaced broadcasts through the application, idles the main looper so
 * the receivers run, then reads the services they started, in order, from ShadowApplication's
 * queue. setUp empties that queue so only starts caused by the broadcast are read, and each test
 * ends with assertNull so an extra start would fail it.
 */
package com.meltelio.android.onavoid.receivers;

import android.app.Application;
import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The system's boot and package-replaced broadcasts start the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndUpgradeReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instance fields, so JUnit's fresh instance per test binds them to that test's application.
     */
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);

    @Before
    public void setUp() {
        shadowApp.clearStartedServices();
    }

    @Test
    public void bootStartsTheBackgroundServiceMarkedAsBootAndTheVpn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper; without the idle no receiver would
        // have run.
        ShadowLooper.idleMainLooper();

        // Order matters: the background service is started before the VPN.
        Intent background = shadowApp.getNextStartedService();
        assertEquals(BackgroundService.class.getName(), background.getComponent().getClassName());
        // The default false means a missing extra fails the check.
        assertTrue(background.getBooleanExtra(BackgroundService.LOADED_ON_BOOT_EXTRA, false));
        assertVpnStart(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void packageReplacedMarksTheUpgradeStartsTheVpnAndAsksForExperiments() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();

        // The upgrade flag is written before the VPN and experiment services are started.
        assertTrue(DaggerInjector.graph().get(ExtendSettings.class).hasUpgraded().get());
        assertVpnStart(shadowApp.getNextStartedService());
        Intent experiments = shadowApp.getNextStartedService();
        assertEquals(ExtendExperimentIntentService.class.getName(), experiments.getComponent().getClassName());
        // The trigger names the upgrade; the experiment request comes after the VPN start.
        assertEquals("app_upgraded", experiments.getStringExtra("request_trigger"));
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * Shared by both tests; a null intent, meaning no further start, throws here and fails the
     * test.
     */
    private static void assertVpnStart(Intent intent) {
        assertEquals(LocalVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals("VPN_START", intent.getAction());
    }
}
