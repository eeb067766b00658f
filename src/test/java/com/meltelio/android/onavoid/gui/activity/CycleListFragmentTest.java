/*
 * Tests the month list and the reports it opens through NavigationListActivity. ReportsFixture
 * helpers seed app_savings, return the shown fragment and read tab labels and report pages. The
 * tests run with the RealTabHostShadow and RealTabSpecShadow shadows. Opening the list selects
 * navigation item 1, and picking a row makes a tabbed report the shown fragment. Each
 * ReportFragment page of that report carries a WhereArguments under "query_parameters", and its
 * loaded page parameters echo it.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.NativeInterfaceForJavascript;
import com.meltelio.android.onavoid.gui.ReportWebView;
import com.meltelio.android.onavoid.storage.WhereArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.loadedParams;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.page;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.plusDays;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.saving;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.shown;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.tabLabels;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.webViews;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The month list built from app_savings, and the tabbed report a pick opens, whose pages
 * load cycle_report.html with their query.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabSpecShadow.class})
public class CycleListFragmentTest {
    // Fixed when the test object is built: midnight on the first of this month, and midnight
    // today.
    private final Date thisMonth = DateUtils.startOfMonth(new Date());
    private final Date today = DateUtils.startOfDay(new Date());

    private NavigationListActivity activity;

    // Navigation item 1 shows the month list. Stores the activity for pick and returns the list's
    // ListView.
    private ListView openMonthList() {
        activity = Robolectric.buildActivity(NavigationListActivity.class).setup().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        return ((CycleListFragment) shown(activity)).getListView();
    }

    private Fragment pick(ListView listView, int position) {
        // The position is passed as both the position and the id.
        listView.performItemClick(listView.getChildAt(position), position, position);
        return shown(activity);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Short US month label, e.g. "Mar 2014", as used in tab names.
    private static String monthLabel(Date date) {
        return new SimpleDateFormat("MMM yyyy", Locale.US).format(date);
    }

    private static WhereArguments query(ReportFragment page) {
        return (WhereArguments) page.getArguments().getSerializable("query_parameters");
    }

    // The range is half-open, with the start inclusive and the end exclusive, both as SqlUtils
    // date strings.
    private static void assertRange(WhereArguments query, Date start, Date end) {
        assertEquals("? <= date AND date < ?", query.clause);
        assertArrayEquals(new String[] {SqlUtils.toSqlDateString(start), SqlUtils.toSqlDateString(end)}, query.args);
    }

    @Test
    public void monthsFromAppSavingsAreListedAndAPickOpensThatMonthsReport() {
        Date lastMonth = DateUtils.add(thisMonth, Calendar.MONTH, -1);
        saving(0, 0, today, "com.example.browser", 3072, 1024);
        saving(0, 0, plusDays(lastMonth, 1), "com.example.browser", 6144, 2048);
        // This month saves 3072 - 1024 = 2048 bytes, shown as "2.0 KB". Last month saves 4096 +
        // 1024 = 5120 bytes, shown as "5.0 KB". Trip 7 falls in last month, so only that row shows
        // the plane.
        saving(7, 1, plusDays(lastMonth, 4), "com.example.maps", 2048, 1024);

        ListView listView = openMonthList();
        // Two months have data, and a "SAMPLE MONTH" row comes after them.
        assertEquals(3, listView.getCount());
        View current = listView.getChildAt(0);
        View last = listView.getChildAt(1);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.US).format(thisMonth).toUpperCase(), text(current, R.id.name));
        assertEquals("2.0 KB SAVED", text(current, R.id.saved));
        assertEquals(View.GONE, current.findViewById(R.id.plane).getVisibility());
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.US).format(lastMonth).toUpperCase(), text(last, R.id.name));
        assertEquals("5.0 KB SAVED", text(last, R.id.saved));
        assertEquals(View.VISIBLE, last.findViewById(R.id.plane).getVisibility());
        assertEquals("SAMPLE MONTH", text(listView.getChildAt(2), R.id.name));

        Fragment report = pick(listView, 1);
        assertTrue(report instanceof HistoricTabbedCycleReportsFragment);
        String day5 = new SimpleDateFormat("dd", Locale.US).format(plusDays(lastMonth, 4));
        // A trip tab is "trip ", the first three letters of the month label, then the first and
        // last two-digit days. A one-day trip on the 5th gives, e.g., "trip Mar 05-05".
        assertEquals(Arrays.asList(monthLabel(lastMonth), "trip " + monthLabel(lastMonth).substring(0, 3) + " " + day5 + "-" + day5),
                tabLabels(report));

        ReportFragment monthPage = page(report, 0);
        // The month page covers the first of last month up to the first of this month.
        assertRange(query(monthPage), lastMonth, thisMonth);
        JsonObject params = loadedParams(monthPage);
        assertEquals(query(monthPage).args[0],
                params.getAsJsonObject("query_parameters").getAsJsonArray("args").get(0).getAsString());
        assertEquals(query(monthPage).args[1],
                params.getAsJsonObject("query_parameters").getAsJsonArray("args").get(1).getAsString());

        WhereArguments trip = query(page(report, 1));
        // The trip page's clause adds trip_id before the date range, so args[0] is the trip id and
        // the dates follow.
        assertEquals("trip_id = ? AND ? <= date AND date < ?", trip.clause);
        assertEquals("7", trip.args[0]);
    }

    @Test
    public void currentMonthAtHomeOpensTheLast7DaysAndTheMonth() {
        saving(0, 0, today, "com.example.browser", 3000, 1000);

        Fragment report = pick(openMonthList(), 0);
        assertTrue(report instanceof CurrentTabbedCycleReportsFragment);
        assertEquals(Arrays.asList("Last 7 Days", monthLabel(today)), tabLabels(report));
        Date tomorrow = plusDays(today, 1);
        // The last 7 days run from tomorrow minus 7 up to tomorrow, i.e. today and the six days
        // before. If today is the 10th, that is the 4th up to the 11th.
        assertRange(query(page(report, 0)), plusDays(tomorrow, -7), tomorrow);
        assertRange(query(page(report, 1)), thisMonth, DateUtils.add(thisMonth, Calendar.MONTH, 1));
    }

    @Test
    public void currentMonthWhileRoamingOpensTheCurrentTripAndOnlyEarlierTripsAsTabs() {
        saving(3, 1, thisMonth, "com.example.maps", 3000, 1000);
        saving(4, 1, today, "com.example.maps", 3000, 1000);
        // Marks the network as roaming, which together with the trip rows makes the current month
        // open on a trip.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

        Fragment report = pick(openMonthList(), 0);
        String day1 = new SimpleDateFormat("dd", Locale.US).format(thisMonth);
        // The current trip comes first, then the month, then only trip 3 as a tab, since trip 4 is
        // the current one.
        assertEquals(Arrays.asList("Current Trip", monthLabel(today),
                "trip " + monthLabel(today).substring(0, 3) + " " + day1 + "-" + day1), tabLabels(report));
        // The current trip is the latest roaming trip.
        assertEquals("4", query(page(report, 0)).args[0]);
    }

    @Test
    public void successfulSyncReloadsTheMonthList() {
        ListView listView = openMonthList();
        // With no savings, only the sample row is listed.
        assertEquals(1, listView.getCount());

        saving(0, 0, today, "com.example.browser", 3000, 1000);
        // A successful sync result broadcast makes the list reload. The count read after
        // shown(activity) includes this month.
        activity.sendBroadcast(NavigationListActivityTest.syncResult(activity, true));
        shown(activity);
        assertEquals(2, listView.getCount());
    }

    @Test
    public void progressPaneGoesOnlyWhenChartAndAppListAreBothReady() {
        saving(0, 0, today, "com.example.browser", 3000, 1000);
        ReportFragment page = page(pick(openMonthList(), 0), 0);
        View progressPane = page.getView().findViewById(R.id.progressPane);
        // Collects the page's ReportWebView children; the tests call the first two views' bridges.
        List<ReportWebView> views = webViews(page.getView(), new ArrayList<ReportWebView>());

        bridge(views.get(0)).loadFinished();
        // Advancing the main looper by two seconds runs delayed tasks. After only the first view's
        // loadFinished, the pane stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, progressPane.getVisibility());

        bridge(views.get(1)).loadFinished();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After both views report loadFinished, the pane is gone.
        assertEquals(View.GONE, progressPane.getVisibility());
    }

    private static NativeInterfaceForJavascript bridge(ReportWebView view) {
        return (NativeInterfaceForJavascript) shadowOf(view).getJavascriptInterface("meltelio_js_api_for_android");
    }
}
