package com.meltelio.android.onavoid.gui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.ReportWebView;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the report screens' tests: rows in app_savings, the fragment shown in a
 * container, a tabbed report's tab labels and pages, and what a report's web views hand the page.
 */
final class ReportsFixture {
    static final String REPORT_PAGE = "file:///android_asset/dynamic_screens/html/cycle_report.html";
    private static final String JS_CALL = "javascript:window.cycle_report.loadFromNative(";

    private ReportsFixture() {
    }

    static void saving(long tripId, int dataPlanId, Date date, String app, long before, long after) {
        AppSavingsTable.create(RuntimeEnvironment.getApplication())
                .addAppSavingsEntry(tripId, dataPlanId, date, app, before, after);
    }

    static Date plusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    static Fragment shown(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> tabLabels(Fragment report) {
        TabWidget tabs = ((TabHost) report.getView().findViewById(android.R.id.tabhost)).getTabWidget();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return labels;
    }

    /** The tab's page, once the pager has made it (the current page and its neighbour). */
    static ReportFragment page(Fragment report, int position) {
        ShadowLooper.idleMainLooper();
        return (ReportFragment) report.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static List<ReportWebView> webViews(View view, List<ReportWebView> found) {
        if (view instanceof ReportWebView) {
            found.add((ReportWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Checks that both of the page's web views (chart and app list) opened the report page, lets
     * the page finish loading, and returns the parameters the chart's view then hands it.
     */
    static JsonObject loadedParams(ReportFragment page) {
        List<ReportWebView> views = webViews(page.getView(), new ArrayList<ReportWebView>());
        assertEquals(2, views.size());
        JsonObject chartParams = null;
        List<String> modes = new ArrayList<String>();
        for (ReportWebView view : views) {
            ShadowWebView shadow = shadowOf(view);
            assertEquals(REPORT_PAGE, shadow.getLastLoadedUrl());
            // What the engine reports once the page is in.
            shadow.getWebViewClient().onPageStarted(view, REPORT_PAGE, null);
            shadow.getWebViewClient().onPageFinished(view, REPORT_PAGE);
            String call = shadow.getLastLoadedUrl();
            assertTrue(call, call.startsWith(JS_CALL) && call.endsWith(");"));
            JsonObject params = new JsonParser()
                    .parse(call.substring(JS_CALL.length(), call.length() - 2)).getAsJsonObject();
            modes.add(params.get("mode").getAsString());
            if ("CHART".equals(params.get("mode").getAsString())) {
                chartParams = params;
            }
        }
        assertTrue(modes.toString(), modes.contains("CHART") && modes.contains("LIST"));
        return chartParams;
    }
}
