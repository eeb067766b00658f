/*
 * Checks SavingStatsRetriever's per-app, per-day, per-month and per-trip figures against rows
 * written straight into the synced and local savings tables. Each test fills both tables through
 * their add methods, then reads the same rows back through several retriever queries, so a figure
 * is right only if both tables are summed. JUnit builds a new instance for each test method, so
 * the table and retriever fields are created anew each time. Ranges include their start and
 * exclude their end, and dates are midnight in the default time zone unless a time is given.
 */
package com.meltelio.android.onavoid.stats;

import android.content.Context;

import com.meltelio.android.onavoid.gui.MonthlyCycleListItemData;
import com.meltelio.android.onavoid.gui.TripInfo;
import com.meltelio.android.onavoid.storage.database.AppLocalSavingsTable;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The savings figures the screens show, read from the synced savings (app_savings) and the
 * device's own cache savings (app_local_savings) together.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingStatsRetrieverTest {
    /**
     * Data plan ids passed as the second argument of both add methods; the monthly list and the
     * trip queries tell the two apart by it.
     */
    private static final int DOMESTIC = 0;
    private static final int ROAMING = 1;
    /**
     * Midnight on 1 March 2015; most ranges run from here to the same instant one month later.
     */
    private static final DateTime MARCH = new DateTime(2015, 3, 1, 0, 0);

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppSavingsTable savings = AppSavingsTable.create(app);
    private final AppLocalSavingsTable local = AppLocalSavingsTable.create(app);
    private final SavingStatsRetriever retriever = new SavingStatsRetriever(app);

    /**
     * Because MARCH is at midnight, march(2) is midnight on 2 March.
     */
    private static DateTime march(int day) {
        return MARCH.withDayOfMonth(day);
    }

    /**
     * Compares the package name and the summed before and after bytes of one entry.
     */
    private static void assertApp(String name, long before, long after, AppSavingStats stats) {
        assertEquals(name, stats.packageName);
        assertEquals(before, stats.beforeBytes);
        assertEquals(after, stats.afterBytes);
    }

    @Test
    public void appStatsAndTotalsAddUpBothTables() {
        // com.a gets 1000/400 synced and 200/100 local on the same day, summing to 1200/500, a
        // 700-byte saving; com.b saves 0 and com.c saves 400.
        savings.addAppSavingsEntry(0, DOMESTIC, march(2).toDate(), "com.a", 1000, 400);
        local.addOrUpdateAppLocalSavingsEntry(0, DOMESTIC, march(2).toDate(), "com.a", 200, 100);
        savings.addAppSavingsEntry(0, DOMESTIC, march(3).toDate(), "com.b", 300, 300);
        savings.addAppSavingsEntry(0, DOMESTIC, march(4).toDate(), "com.c", 500, 100);

        // Largest saving first; an app that saved nothing is left out.
        List<AppSavingStats> apps = new ArrayList<>(retriever.getAppsStats(MARCH, MARCH.plusMonths(1)));
        // com.b is dropped, and com.a (700) ranks above com.c (400).
        assertEquals(2, apps.size());
        assertApp("com.a", 1200, 500, apps.get(0));
        assertApp("com.c", 500, 100, apps.get(1));

        // 700 + 0 + 400 = 1100 saved across both tables in March.
        assertEquals(1100, retriever.getTotalSavedBytes(MARCH.toDate(), MARCH.plusMonths(1).toDate()));
        TotalStatsForRange total = retriever.getTotalStatsForRange(MARCH, MARCH.plusMonths(1));
        // Before bytes are 1000 + 200 + 300 + 500 = 2000 and used bytes 400 + 100 + 300 + 100 =
        // 900, whose difference is the same 1100.
        assertEquals(2000, total.bytesBefore);
        assertEquals(900, total.bytesUsed);
        // With no range every row counts, and here those are the same March rows.
        assertEquals(1100, retriever.getTotalSavedBytes());
        // Only the local row counts: 200 - 100 = 100.
        assertEquals(100, retriever.getTotalLocalSavedBytes());
        // The earliest row date in either table is midnight on 2 March.
        assertEquals(march(2), retriever.getMinDateOfSavings());
    }

    @Test
    public void periodsIncludeTheirStartAndEndBeforeTheirEnd() {
        // Rows one second before the start, exactly at the start, and (local) exactly at the end
        // pin down which bounds a range includes.
        savings.addAppSavingsEntry(0, DOMESTIC, MARCH.minusSeconds(1).toDate(), "com.before", 10, 0);
        savings.addAppSavingsEntry(0, DOMESTIC, MARCH.toDate(), "com.start", 20, 0);
        local.addOrUpdateAppLocalSavingsEntry(0, DOMESTIC, MARCH.plusMonths(1).toDate(), "com.end", 40, 0);

        List<AppSavingStats> apps = new ArrayList<>(retriever.getAppsStats(MARCH, MARCH.plusMonths(1)));
        assertEquals(1, apps.size());
        assertEquals("com.start", apps.get(0).packageName);
        // Only the 20 bytes at the start count; the row at the end is left out even though it sits
        // in the local table.
        assertEquals(20, retriever.getTotalSavedBytes(MARCH.toDate(), MARCH.plusMonths(1).toDate()));
        assertEquals(20, retriever.getTotalStatsForRange(MARCH, MARCH.plusMonths(1)).bytesSaved);

        // The cycles the screens ask for are counted back from today.
        DateTime thisMonth = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        // The first day of last month at midnight and its last day at noon both fall in last
        // month's cycle, so com.last.month sums to 5 + 5 = 10.
        savings.addAppSavingsEntry(0, DOMESTIC, thisMonth.minusMonths(1).toDate(), "com.last.month", 5, 0);
        savings.addAppSavingsEntry(0, DOMESTIC, thisMonth.minusDays(1).withTime(12, 0, 0, 0).toDate(), "com.last.month", 5, 0);
        // Exactly at the start of this month, so it belongs to the current cycle, not last
        // month's.
        savings.addAppSavingsEntry(0, DOMESTIC, thisMonth.toDate(), "com.this.month", 7, 0);
        // One cycle back from the current one; the March 2015 rows lie far outside it.
        List<AppSavingStats> lastMonth = new ArrayList<>(retriever.getMonthsBackCycleAppStats(1));
        assertEquals(1, lastMonth.size());
        assertApp("com.last.month", 10, 0, lastMonth.get(0));
        List<AppSavingStats> current = new ArrayList<>(retriever.getCurrentCycleAppStats());
        assertEquals(1, current.size());
        assertEquals("com.this.month", current.get(0).packageName);
    }

    @Test
    public void dailyStatsGroupAppsPerDayAndFillEmptyDays() {
        // On 1 March com.a sums to 120/60 across both tables and com.b saves nothing; 3 March has
        // one row and 4 March sits on the range end.
        savings.addAppSavingsEntry(0, DOMESTIC, march(1).toDate(), "com.a", 100, 50);
        local.addOrUpdateAppLocalSavingsEntry(0, DOMESTIC, march(1).toDate(), "com.a", 20, 10);
        savings.addAppSavingsEntry(0, DOMESTIC, march(1).toDate(), "com.b", 10, 10);
        savings.addAppSavingsEntry(0, DOMESTIC, march(3).toDate(), "com.a", 30, 0);
        savings.addAppSavingsEntry(0, DOMESTIC, march(4).toDate(), "com.a", 99, 0);

        // The end date 4 March is excluded, leaving 1, 2 and 3 March.
        List<DailyStats> days = retriever.getDailyAppStatsForRange(march(1).toDate(), march(4).toDate());
        assertEquals(3, days.size());
        assertEquals(march(1).toDate(), days.get(0).day);
        List<AppSavingStats> first = new ArrayList<>(days.get(0).savings);
        // Unlike getAppsStats, a day's list keeps com.b even though it saved 0 bytes.
        assertEquals(2, first.size());
        assertApp("com.a", 120, 60, first.get(0));
        assertApp("com.b", 10, 10, first.get(1));
        assertEquals(march(2).toDate(), days.get(1).day);
        // 2 March has no rows but still gets an entry with an empty list.
        assertTrue(days.get(1).savings.isEmpty());
        assertEquals(march(3).toDate(), days.get(2).day);
        assertApp("com.a", 30, 0, days.get(2).savings.iterator().next());
    }

    @Test
    public void monthsAndTripsTellRoamingFromDomestic() {
        // 10 February, domestic, so February ends up domestic only.
        savings.addAppSavingsEntry(0, DOMESTIC, march(1).minusMonths(1).plusDays(9).toDate(), "com.a", 100, 40);
        savings.addAppSavingsEntry(0, DOMESTIC, march(1).toDate(), "com.a", 100, 50);
        // Trip 7: two days abroad in March, two apps on the first.
        savings.addAppSavingsEntry(7, ROAMING, march(5).toDate(), "com.a", 300, 100);
        savings.addAppSavingsEntry(7, ROAMING, march(5).toDate(), "com.b", 200, 100);
        savings.addAppSavingsEntry(7, ROAMING, march(6).toDate(), "com.a", 100, 50);
        // The local row adds 50 more saved bytes to trip 7 on 6 March.
        local.addOrUpdateAppLocalSavingsEntry(7, ROAMING, march(6).toDate(), "com.a", 50, 0);
        // Trip 8: April, abroad only.
        savings.addAppSavingsEntry(8, ROAMING, march(2).plusMonths(1).toDate(), "com.a", 100, 0);

        List<MonthlyCycleListItemData> months = retriever.getMonthlyCycleListItemData();
        // Three months with savings, newest first: April, March, February.
        assertEquals(3, months.size());
        assertEquals(MARCH.plusMonths(1).toDate(), months.get(0).date);
        // April holds only trip 8: 100 - 0 = 100, roaming only.
        assertEquals(100, months.get(0).saved);
        assertFalse(months.get(0).isDomestic);
        assertTrue(months.get(0).isRoaming);
        assertEquals(MARCH.toDate(), months.get(1).date);
        // March sums domestic 50 with trip 7's 200 + 100 + 50 synced and 50 local, 450 in all.
        assertEquals(450, months.get(1).saved);
        assertTrue(months.get(1).isDomestic);
        assertTrue(months.get(1).isRoaming);
        assertEquals(MARCH.minusMonths(1).toDate(), months.get(2).date);
        assertTrue(months.get(2).isDomestic);
        assertFalse(months.get(2).isRoaming);

        // Only trip 7 has rows inside March; its first and last days give minDate and maxDate.
        List<TripInfo> trips = retriever.getRoamingTrips(
                retriever.getWhereArgumentsForRoamingRange(MARCH.toDate(), MARCH.plusMonths(1).toDate()));
        assertEquals(1, trips.size());
        assertEquals(7, trips.get(0).tripID);
        assertEquals(march(5).toDate(), trips.get(0).minDate);
        assertEquals(march(6).toDate(), trips.get(0).maxDate);

        // Trip 8 is the last trip, with 100 bytes saved from its single row.
        assertEquals(8, retriever.getLastRoamingTripId());
        assertEquals(100, retriever.getLastRoamingTripSavedBytes());
        // A negative trip id asks for the last trip.
        List<DailyStats> lastTrip = retriever.getDailyAppStatsForRoamingTrip(-1, MARCH.toDate(), MARCH.plusMonths(2).toDate());
        // Trip 8's single day, 2 April, lies inside the March-to-May range given.
        assertEquals(1, lastTrip.size());
        assertApp("com.a", 100, 0, lastTrip.get(0).savings.iterator().next());
    }
}
