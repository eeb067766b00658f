/*
 * Builds the two hard-coded report activities and reads their tabbed report through ReportsFixture
 * helpers. The sample screen's pages load sample flags instead of a query. The historic screen
 * opens on the current month, with a further tab for each trip seeded in app_savings.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.android.onavoid.storage.WhereArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.loadedParams;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.page;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.saving;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.shown;
import static com.meltelio.android.onavoid.gui.activity.ReportsFixture.tabLabels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The hard-coded sample and historic report screens open with their data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabSpecShadow.class})
public class HardCodedCycleReportActivityTest {

    @Test
    public void sampleReportOpensWithTheSampleWeekAndMonth() {
        Fragment report = shown(Robolectric.buildActivity(HardCodedSampleCycleReportActivity.class).setup().get());

        assertEquals(Arrays.asList("Sample 7 Days", "Sample Month"), tabLabels(report));
        JsonObject week = loadedParams(page(report, 0));
        assertTrue(week.get("sample_7_days").getAsBoolean());
        // The sample week page is driven only by its sample_7_days flag, with no query parameters.
        assertFalse(week.has("query_parameters"));
        // The second sample page loads with sample_month set instead.
        assertTrue(loadedParams(page(report, 1)).get("sample_month").getAsBoolean());
    }

    @Test
    public void historicReportOpensOnTheCurrentMonthWithItsTrips() {
        Date thisMonth = DateUtils.startOfMonth(new Date());
        // Trip 9 on the first of this month gives the second tab, e.g. "trip Mar 01-01".
        saving(9, 1, thisMonth, "com.example.maps", 3000, 1000);

        Fragment report = shown(Robolectric.buildActivity(HardCodedHistoricCycleReportActivity.class).setup().get());

        String month = new SimpleDateFormat("MMM yyyy", Locale.US).format(thisMonth);
        String day = new SimpleDateFormat("dd", Locale.US).format(thisMonth);
        assertEquals(Arrays.asList(month, "trip " + month.substring(0, 3) + " " + day + "-" + day), tabLabels(report));
        WhereArguments query = (WhereArguments) page(report, 0).getArguments().getSerializable("query_parameters");
        // The month page covers the first of this month up to the first of next month.
        assertArrayEquals(new String[] {SqlUtils.toSqlDateString(thisMonth),
                SqlUtils.toSqlDateString(DateUtils.add(thisMonth, Calendar.MONTH, 1))}, query.args);
        // The loaded page parameters carry the same start date string as the page's query.
        assertEquals(query.args[0], loadedParams(page(report, 0)).getAsJsonObject("query_parameters")
                .getAsJsonArray("args").get(0).getAsString());
    }
}
