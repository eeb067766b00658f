/*
 * Checks each entry of the overview's options menu under Robolectric, with a friendly name stored
 * in the settings before every overview is built. Items are triggered either through the shadow's
 * clickMenuItem, or by creating the menu into a PopupMenu and calling onOptionsItemSelected.
 * Results are read from the next started service or activity. The share check reaches the
 * framework's non-public ActivityChooserModel by reflection to read the intent the share provider
 * was given.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;

import com.meltelio.android.common.bugreporter.BugReport;
import com.meltelio.android.common.bugreporter.BugReportActivity;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.service.BackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overview's options menu, item by item.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewOptionsMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OverviewActivity overview;

    @Before
    public void setUp() {
        // Stored before the build, because the share text is made from it.
        ScreensTestSupport.settings().friendlyName().set("kobalu");
        overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareOffersTheShareTextWithTheFriendlyName() throws Exception {
        // A real menu, as the action bar hands the activity.
        Menu menu = new PopupMenu(overview, overview.getWindow().getDecorView()).getMenu();
        assertTrue(overview.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.menu_share).getActionProvider() instanceof ShareActionProvider);

        // The provider hands its intent to the chooser model of its (default) history file.
        Class<?> model = Class.forName("android.widget.ActivityChooserModel");
        Object chooser = model.getMethod("get", Context.class, String.class)
                .invoke(null, overview, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Intent share = (Intent) model.getMethod("getIntent").invoke(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Saving mobile data", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I save mobile data with this app: http://www.vendor.example/a/kobalu",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshForcesASyncAndSettingsAndHomeOpenTheirScreens() {
        // Robolectric queues started services; the loop empties the queue so the next read returns
        // the service the refresh item started.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the sync the overview forced when it opened
        }
        shadowOf(overview).clickMenuItem(R.id.menu_refresh);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra(BackgroundService.FORCE_SYNC_EXTRA, false));

        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        shadowOf(overview).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(overview).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // Compares the flags exactly, so any extra flag on the home intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    @Test
    public void reportAProblemOpensTheBugReportWithAScreenshot() {
        shadowOf(overview).clickMenuItem(R.id.menu_report_problem);

        Intent intent = shadowOf(overview).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), intent.getComponent().getClassName());
        BugReport report = (BugReport) intent.getSerializableExtra("report");
        // The screenshot is taken when the item is clicked and is written to a file that must not
        // be empty.
        assertTrue(report.getScreenshotFile().get().length() > 0);
        // Building the bug report screen from the intent checks that it accepts the report extra
        // instead of closing at once.
        assertFalse(Robolectric.buildActivity(BugReportActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    @Config(shadows = {RealTabHostShadow.class, RealTabSpecShadow.class})
    public void theInternalBuildsSampleReportItemOpensItsScreen() {
        Menu menu = new PopupMenu(overview, overview.getWindow().getDecorView()).getMenu();
        overview.onCreateOptionsMenu(menu);
        MenuItem sampleReport = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title. If several match, the last one wins, and if none
            // matches, null is passed below.
            if ("Sample Report".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                sampleReport = menu.getItem(i);
            }
        }
        overview.onOptionsItemSelected(sampleReport);

        Intent intent = shadowOf(overview).getNextStartedActivity();
        assertEquals(HardCodedSampleCycleReportActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(HardCodedSampleCycleReportActivity.class, intent).setup().get().isFinishing());
    }
}
