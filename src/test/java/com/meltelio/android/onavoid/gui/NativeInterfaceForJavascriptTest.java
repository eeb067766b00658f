/*
 * Tests NativeInterfaceForJavascript by taking the object registered under
 * meltelio_js_api_for_android from real web views through their Robolectric shadows and calling it
 * as a page would. Rows are seeded into app_savings and app_local_savings, then the JSON each call
 * returns is parsed with Gson and checked. Dates come from the date helper at local midnight, so
 * each day of a range maps to one entry of the returned stats. Connectivity and VPN consent are
 * set through shadows before the activity under test is built.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;
import com.meltelio.android.onavoid.gui.activity.NavigationListActivity;
import com.meltelio.android.onavoid.gui.activity.PreVpnActivity;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.WhereArguments;
import com.meltelio.android.onavoid.storage.database.AppLocalSavingsTable;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge the report and overview pages call (meltelio_js_api_for_android) answers from
 * app_savings and app_local_savings, and approveVpn opens PreVpnActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceForJavascriptTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The second argument is 0 for trip 0 and 1 for any other trip id.
     */
    private void saving(long trip, Date date, String app, long before, long after) {
        AppSavingsTable.create(context).addAppSavingsEntry(trip, trip == 0 ? 0 : 1, date, app, before, after);
    }

    private void localSaving(Date date, String app, long before, long after) {
        // Both leading arguments are 0, and it adds or updates the row for that date and app.
        AppLocalSavingsTable.create(context).addOrUpdateAppLocalSavingsEntry(0, 0, date, app, before, after);
    }

    /**
     * Returns the object the view registered as a JavaScript interface under that name, cast so
     * the test can call the same methods the page calls.
     */
    private static NativeInterfaceForJavascript bridge(MeltelioWebView view) {
        return (NativeInterfaceForJavascript) shadowOf(view).getJavascriptInterface("meltelio_js_api_for_android");
    }

    /**
     * clear() zeroes every field first, so only the date is set and the time is midnight local
     * time. Calendar months start at 0, hence month - 1, so date(2014, 3, 3) is 3 March 2014.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * Sends the query back as Gson JSON, the form the page hands it over in, to a fresh
     * ReportChartView's bridge. Returns the "stats" array, which holds one entry per day.
     */
    private static JsonArray cycleStats(WhereArguments query) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page hands back the query_parameters it was given, as JSON.
        String json = bridge(new ReportChartView(activity, null)).getCycleStatsJson(new Gson().toJson(query));
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("stats");
    }

    private static void assertApp(JsonObject app, String key, long before, long after) {
        assertEquals(key, app.get("app_key").getAsString());
        assertEquals(before, app.get("b_bytes").getAsLong());
        assertEquals(after, app.get("a_bytes").getAsLong());
    }

    @Test
    public void overviewParamsGiveThisMonthsAppsAndTheVpnAndWifiState() {
        Date today = DateUtils.startOfDay(new Date());
        saving(0, today, "com.example.browser", 3000, 1000);
        localSaving(today, "com.example.browser", 500, 100);
        // Rows for the app's own package are expected under the name R.string.app_name.
        saving(0, today, context.getPackageName(), 2000, 1500);
        // Before and after are equal, so nothing was saved; the expected count of 2 shows this app
        // is left out.
        saving(0, today, "com.example.flat", 1000, 1000);
        // One day before the start of this month falls in the previous cycle, so this app is not
        // among the current cycle's apps.
        saving(0, DateUtils.add(DateUtils.startOfMonth(today), Calendar.DAY_OF_MONTH, -1), "com.example.old", 9000, 1000);
        // A null prepare result means VPN consent is already given, so is_vpn_approved is true.
        ShadowVpnService.setPrepareResult(null);
        // Reports a connected Wi-Fi network as active, which makes is_wifi_on true.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        NavigationListActivity activity = Robolectric.buildActivity(NavigationListActivity.class).setup().get();
        // Runs the tasks posted to the main looper before the overview's web view is looked up.
        ShadowLooper.idleMainLooper();
        ViewGroup overview = (ViewGroup) activity.findViewById(R.id.overview);
        JsonObject params = new JsonParser().parse(bridge((OverviewWebView) overview.getChildAt(0))
                .getOverviewParamsJson()).getAsJsonObject();

        JsonArray apps = params.getAsJsonArray("apps_in_current_cycle");
        assertEquals(2, apps.size());
        // The browser sums both tables: 3000 + 500 = 3500 before and 1000 + 100 = 1100 after. Its
        // name is "uninstalled" because no such package is installed.
        assertApp(apps.get(0).getAsJsonObject(), "com.example.browser", 3500, 1100);
        assertEquals("uninstalled", apps.get(0).getAsJsonObject().get("name").getAsString());
        assertApp(apps.get(1).getAsJsonObject(), context.getPackageName(), 2000, 1500);
        assertEquals(context.getString(R.string.app_name), apps.get(1).getAsJsonObject().get("name").getAsString());
        // The cycle here starts on day 1, so the current cycle is the calendar month.
        assertEquals(1, params.getAsJsonObject("billing_cycle_info").get("billing_cycle_start_day").getAsInt());
        assertTrue(params.get("is_vpn_approved").getAsBoolean());
        assertFalse(params.get("is_vpn_connected").getAsBoolean());
        assertTrue(params.get("is_wifi_on").getAsBoolean());
    }

    @Test
    public void cycleStatsGiveEveryDayOfTheRangeWithBothTablesSummed() {
        saving(0, date(2014, 3, 3), "com.example.a", 3000, 1000);
        localSaving(date(2014, 3, 3), "com.example.a", 500, 100);
        saving(0, date(2014, 3, 3), "com.example.b", 100, 100);
        saving(0, date(2014, 3, 20), "com.example.a", 10, 5);
        // The range ends on 1 April exclusive, so this row appears on no day of the stats.
        saving(0, date(2014, 4, 1), "com.example.a", 70, 7);

        // The range is half-open, from 1 March up to but not including 1 April.
        JsonArray stats = cycleStats(new SavingStatsRetriever(context)
                .getWhereArgumentsForRange(date(2014, 3, 1), date(2014, 4, 1)));

        // There are 31 entries, one for every day of March, including days without rows such as 1
        // March with an empty apps list.
        assertEquals(31, stats.size());
        JsonObject first = stats.get(0).getAsJsonObject();
        assertEquals("2014-03-01T00:00:00", first.get("day").getAsString());
        assertEquals(0, first.getAsJsonArray("apps").size());
        JsonObject third = stats.get(2).getAsJsonObject();
        assertEquals("2014-03-03T00:00:00", third.get("day").getAsString());
        assertEquals(2, third.getAsJsonArray("apps").size());
        // The 3 March entry sums app a from both tables (3500 before, 1100 after), and lists app a
        // before app b.
        assertApp(third.getAsJsonArray("apps").get(0).getAsJsonObject(), "com.example.a", 3500, 1100);
        assertApp(third.getAsJsonArray("apps").get(1).getAsJsonObject(), "com.example.b", 100, 100);
        // Index 19 is 20 March, since index 0 is the 1st.
        assertApp(stats.get(19).getAsJsonObject().getAsJsonArray("apps").get(0).getAsJsonObject(), "com.example.a", 10, 5);
        assertEquals("2014-03-31T00:00:00", stats.get(30).getAsJsonObject().get("day").getAsString());
    }

    @Test
    public void tripStatsSpanOnlyTheTripsOwnDays() {
        saving(5, date(2014, 5, 10), "com.example.a", 300, 100);
        saving(6, date(2014, 5, 11), "com.example.a", 300, 100);
        // Trip 5 has rows on 10 and 12 May, and trip 6 has one on 11 May.
        saving(5, date(2014, 5, 12), "com.example.a", 200, 100);

        JsonArray stats = cycleStats(new SavingStatsRetriever(context)
                .getWhereArgumentsForTrip(5, date(2014, 5, 1), date(2014, 6, 1)));

        // The query covers all of May, but the stats run only from the trip's first day to its
        // last: 10 to 12 May gives 3 entries. The 11th is kept, with no apps.
        assertEquals(3, stats.size());
        assertEquals("2014-05-10T00:00:00", stats.get(0).getAsJsonObject().get("day").getAsString());
        assertEquals(0, stats.get(1).getAsJsonObject().getAsJsonArray("apps").size());
        assertApp(stats.get(2).getAsJsonObject().getAsJsonArray("apps").get(0).getAsJsonObject(), "com.example.a", 200, 100);
    }

    @Test
    public void aLoadThatFinishesTwiceDoesNotCrashTheView() {
        MeltelioWebView view = new MeltelioWebView(context);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "about:blank", null);
        client.onPageFinished(view, "about:blank");
        // A redirect can report the same load finished again.
        client.onPageFinished(view, "about:blank");
    }

    @Test
    public void approveVpnOpensPreVpnActivityAskingForConsentAtOnce() {
        saving(0, DateUtils.startOfDay(new Date()), "com.example.browser", 3000, 1000);
        NavigationListActivity activity = Robolectric.buildActivity(NavigationListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The overview's bottom view while the VPN is not approved.
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.filler);
        // Drops the activities started during setup, so the next started activity is the one
        // approveVpn starts.
        shadowOf(activity).clearNextStartedActivities();

        bridge((VpnNotApprovedWebView) bottom.getChildAt(0)).approveVpn();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreVpnActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ExtraConfirmImmediately", false));
    }
}
