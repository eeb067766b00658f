/*
 * Drives RageShake by calling hearShake directly on a bare Robolectric activity and watching the
 * activities that activity starts. A single call starts nothing; after a second call the test
 * polls for the dialog's intent and checks the bug report it carries.
 */
package com.meltelio.android.common.rageshake;

import android.app.Activity;
import android.content.Intent;

import com.meltelio.android.common.bugreporter.BugReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake to report: two shakes close together make a bug report with the screen's picture and open
 * the shake dialog with it; one shake does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RageShakeTest {

    @Test
    public void twoQuickShakesOpenTheDialogWithAReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RageShake rageShake = new RageShake(activity);

        // One shake alone starts no activity.
        rageShake.hearShake();
        assertNull(shadowOf(activity).getNextStartedActivity());

        rageShake.hearShake();
        Intent started = null;
        // The dialog may be started from work posted to the main looper or done off it, so the
        // loop idles the looper and checks for a started intent every 20 ms, giving up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the shake dialog opened", started);
        assertEquals(RageShakeDialog.class.getName(), started.getComponent().getClassName());
        // The report rides in the "report" extra as a Serializable, and it must hold a screenshot
        // file.
        BugReport report = (BugReport) started.getSerializableExtra("report");
        assertNotNull(report.getScreenshotFile().orNull());
    }
}
