/*
 * Runs NavigationListActivity with real TabHost shadows and checks which fragment it shows as the
 * action bar's navigation list changes. ReportsFixture's shown returns the displayed fragment, and
 * its saving helper writes a saving record. The first test moves from the overview to the month
 * list, into a report and back. The other two check that the no-savings overview turns into the
 * web view only after a successful sync broadcast, or on resume once a saving exists. saveToday is
 * the single way the tests create savings.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.OverviewWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;

import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.saving;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The action bar's list moves between the overview (its web view, or the no-savings
 * fragment), the month list and a picked report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabSpecShadow.class})
public class NavigationListActivityTest {

    private static void saveToday() {
        // Writes one app saving dated at the start of today. That is enough for the overview to
        // show the web view instead of the no-savings fragment.
        saving(0, 0, DateUtils.startOfDay(new Date()), "com.example.browser", 3000000, 1000000);
    }

    @Test
    public void listSwitchesBetweenOverviewMonthListAndReport() {
        saveToday();
        NavigationListActivity activity = Robolectric.buildActivity(NavigationListActivity.class).setup().get();
        ActionBar actionBar = activity.getActionBar();

        OverviewPhoneFragment overview = (OverviewPhoneFragment) shown(activity);
        // The web view is the first child of the overview container, not a view with its own id.
        OverviewWebView webView = (OverviewWebView) ((ViewGroup) overview.getView().findViewById(R.id.overview)).getChildAt(0);
        assertEquals("file:///android_asset/dynamic_screens/html/overview.html", shadowOf(webView).getLastLoadedUrl());
        // Two entries before any report is open: the overview and the month list.
        assertEquals(2, actionBar.getNavigationItemCount());

        actionBar.setSelectedNavigationItem(1);
        ListView listView = ((CycleListFragment) shown(activity)).getListView();
        // Tapping the first month opens its report. The report adds a third navigation entry and
        // selects it.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertTrue(shown(activity) instanceof CurrentTabbedCycleReportsFragment);
        assertEquals(3, actionBar.getNavigationItemCount());
        assertEquals(2, actionBar.getSelectedNavigationIndex());

        // Back from a report returns to the month list and drops the report from the list.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof CycleListFragment);
        assertEquals(2, actionBar.getNavigationItemCount());
        assertEquals(1, actionBar.getSelectedNavigationIndex());

        actionBar.setSelectedNavigationItem(0);
        assertTrue(shown(activity) instanceof OverviewPhoneFragment);
    }

    @Test
    public void noSavingsOverviewTurnsIntoTheWebViewOnlyAfterASuccessfulSync() {
        NavigationListActivity activity = Robolectric.buildActivity(NavigationListActivity.class).setup().get();
        assertTrue(shown(activity) instanceof OverviewNoSavingsFragment);

        saveToday();
        // A failed sync leaves the no-savings fragment in place even though a saving now exists.
        activity.sendBroadcast(syncResult(activity, false));
        assertTrue(shown(activity) instanceof OverviewNoSavingsFragment);

        // Only a broadcast whose extra is true makes the activity check for savings and switch to
        // the web view.
        activity.sendBroadcast(syncResult(activity, true));
        assertTrue(shown(activity) instanceof OverviewPhoneFragment);
    }

    @Test
    public void resumeTurnsTheNoSavingsOverviewIntoTheWebViewOnceSavingsExist() {
        ActivityController<NavigationListActivity> controller =
                Robolectric.buildActivity(NavigationListActivity.class).setup();
        assertTrue(shown(controller.get()) instanceof OverviewNoSavingsFragment);

        // The saving is written while paused, so only the resume can notice it.
        controller.pause();
        saveToday();
        controller.resume();
        assertTrue(shown(controller.get()) instanceof OverviewPhoneFragment);
    }

    static Intent syncResult(NavigationListActivity activity, boolean result) {
        // The action and boolean extra the activity listens for. setPackage limits delivery to
        // this app's own receivers.
        return new Intent("ForceSyncResult").setPackage(activity.getPackageName())
                .putExtra("ForceSyncResultExtra", result);
    }
}
