package com.meltelio.android.onavoid.receivers;

import android.app.AlarmManager;
import android.content.Context;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.service.ServiceContext;
import com.meltelio.android.onavoid.ExtendAppConsts;
import com.meltelio.android.onavoid.MeltelioExtendApplication;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The application's start: the manifest's application builds the object graph and sets the
 * alarms, and the graph fills a receiver's @Inject fields through the checked-in adapters. In
 * this package, since the receiver's fields are package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startBuildsTheGraphAndSetsTheAlarms() {
        Context application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MeltelioExtendApplication);
        assertNotNull(DaggerInjector.graph());
        assertTrue(AppConsts.getInstance() instanceof ExtendAppConsts);
        assertSame(application, ServiceContext.get());

        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Ping, experiments and table sync.
        assertEquals(3, Shadows.shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void injectFillsFieldsThroughTheAdapters() {
        PackageReplacedReceiver receiver = new PackageReplacedReceiver();
        DaggerInjector.inject(receiver);

        assertNotNull(receiver.installUtils);
        // One ExtendSettings serves both the CommonSettings and the ExtendSettings keys.
        assertSame(DaggerInjector.graph().get(ExtendSettings.class), receiver.commonSettings);
    }
}
