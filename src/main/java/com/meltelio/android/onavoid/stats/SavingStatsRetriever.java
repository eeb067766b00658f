/*
 * Reads byte-saving figures from the app's SQLite database and shapes them into per-app, per-day,
 * per-month, per-trip and total results. Most queries merge the app_savings and app_local_savings
 * tables with UNION ALL so both kinds of saving count together, while the last-roaming-trip lookup
 * reads app_savings only and getTotalLocalSavedBytes reads the local table only. Each query runs
 * inside a DbRetryUtil callable that fetches the database from ExtendDatabaseWrapper and closes
 * its cursor in a finally block. The date filters built here are half-open, start <= date < end,
 * either written inline or carried as WhereArguments that getDailyAppStats and getRoamingTrips
 * splice into their SQL.
 */
package com.meltelio.android.onavoid.stats;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.android.onavoid.gui.MonthlyCycleListItemData;
import com.meltelio.android.onavoid.gui.TripInfo;
import com.meltelio.android.onavoid.storage.WhereArguments;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.utils.MissingDaysFiller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class SavingStatsRetriever {
    public static final String TOTAL = "total";

    private Context context;
    /**
     * Parse the month and day strings that the STRFTIME queries return back into Date objects;
     * static, so every instance shares them.
     */
    private static final SimpleDateFormat sqliteMonthFormat = new SimpleDateFormat("yyyy-MM");
    private static final SimpleDateFormat sqliteDayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used by getDailyAppStats to add DailyStats entries for days that have no rows.
     */
    private static final MissingDaysFiller missingDaysFiller = MissingDaysFiller.create();

    public SavingStatsRetriever(Context context) {
        this.context = context;
    }

    /**
     * Sums before and after bytes per app over start <= date < end across both tables, largest
     * saving first. Any exception that leaves the retry is logged and turned into an empty list,
     * so callers get a list rather than an exception.
     */
    public Collection<AppSavingStats> getAppsStats(final DateTime start, final DateTime end) {
        Logger.dfmt("getAppStats start='%s', end='%s'", start, end);

        Collection<AppSavingStats> result;
        try {
            result = DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Collection<AppSavingStats>>() {
                @Override
                public Collection<AppSavingStats> call() {
                    Cursor c = null;
                    try {
                        // The database is fetched inside the callable, so each retry attempt asks
                        // ExtendDatabaseWrapper for it again.
                        SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();

                        // The diff column exists only for ORDER BY. For example, an app with 500
                        // before and 200 after (diff 300) is listed ahead of one with 900 before
                        // and 700 after (diff 200).
                        final String query = String.format("SELECT app_name, SUM(bytes_before) bytes_before, SUM(bytes_after) bytes_after, SUM(bytes_before - bytes_after) diff " +
                                "FROM " +
                                "( " +
                                "SELECT app_name app_name, bytes_before bytes_before, bytes_after  bytes_after FROM %s WHERE ? <= date AND date < ? " +
                                "UNION ALL " +
                                "SELECT app_name app_name, bytes_before bytes_before, bytes_after  bytes_after FROM %s WHERE ? <= date AND date < ? " +
                                ") " +
                                "GROUP BY app_name " +
                                "ORDER BY diff DESC", "app_savings", "app_local_savings");

                        // Four bind values, because each half of the union has its own start and
                        // end placeholders, bound in that order.
                        c = dbw.rawQuery(query, new String[] {SqlUtils.toSqlDateString(start), SqlUtils.toSqlDateString(end), SqlUtils.toSqlDateString(start), SqlUtils.toSqlDateString(end)});
                        Logger.dfmt("startDate=%s, endDate=%s, nrows=%s", start, end, c.getCount());
                        ArrayList<AppSavingStats> tmpResult = new ArrayList<>();
                        while(c.moveToNext()) {
                            final String appName = c.getString(c.getColumnIndex("app_name"));
                            final long bytesBefore = c.getLong(c.getColumnIndex("bytes_before"));
                            final long bytesAfter = c.getLong(c.getColumnIndex("bytes_after"));

                            Logger.ifmt("appName=%s, bytesBefore=%s, bytesAfter=%s", appName, bytesBefore, bytesAfter);
                            // Apps with no net change are dropped even though they have rows, for
                            // example sums of 400 before and 400 after.
                            if (bytesBefore == bytesAfter) continue;
                            tmpResult.add(new AppSavingStats(appName, bytesBefore, bytesAfter));
                        }


                        Logger.d("Done.");
                        return tmpResult;
                    }
                    finally {
                        // Closing in finally releases the cursor whether the rows were read or an
                        // exception is heading for the catch below.
                        if(c != null) {
                            c.close();
                        }
                    }
                }
            });
        }
        catch(Exception err) {
            ExceptionLogger.logException(err);
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Returns the earliest date found in either table, at the start of that day. If the query
     * yields no row, or anything throws, including the date parse, the current time is returned
     * instead.
     */
    public DateTime getMinDateOfSavings() {
        try {
            // This method, getLastRoamingTripSavedBytes and getTotalStatsForRange take DbRetryUtil
            // from the DaggerInjector graph, while the other methods use
            // DbRetryUtil.getInstance().
            DbRetryUtil dbRetryUtil = DaggerInjector.graph().get(DbRetryUtil.class);
            return dbRetryUtil.retry(new DbRetryUtil.Callable<DateTime>() {
                @Override
                public DateTime call() {
                    Cursor c = null;
                    try {
                        SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                        // The STRFTIME pattern is passed as a quoted format argument instead of
                        // being written into the string, because a literal %Y inside a
                        // String.format pattern would be taken as a format specifier.
                        final String query = String.format("SELECT STRFTIME(%s, MIN(min_date)) absolute_min_date FROM (" +
                                        " SELECT MIN(date) as min_date FROM %s" +
                                        " UNION ALL" +
                                        " SELECT MIN(date) as min_date FROM %s" +
                                        " )",
                                "'%Y-%m-%d'", "app_savings", "app_local_savings");

                        c = dbw.rawQuery(query, new String[] {});
                        if(c.moveToNext()) {
                            final String dateStr = c.getString(c.getColumnIndex("absolute_min_date"));
                            // The pattern matches the '%Y-%m-%d' output of the query.
                            return DateTime.parse(dateStr, DateTimeFormat.forPattern("yyyy-MM-dd"));
                        }
                        return DateTime.now();
                    }
                    finally {
                        if(c != null) {
                            c.close();
                        }
                    }

                }
            });

        }
        catch(Exception e) {
            return DateTime.now();
        }

    }

    /**
     * The calendar month so far, from midnight on the first of this month up to the present
     * moment.
     */
    public Collection<AppSavingStats> getCurrentCycleAppStats() {
        DateTime now = DateTime.now();
        DateTime startCycle = now.dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        return getAppsStats(startCycle, now);
    }

    /**
     * Covers the Monday-to-Sunday ISO week that lies weeksBack weeks before now, from Monday 00:00
     * to Sunday 23:59:59.999. A weeksBack of 0 is the current week and 1 is the week before. The
     * end is then used as the exclusive bound in getAppsStats.
     */
    public Collection<AppSavingStats> getWeeksBackCycleAppStats(int weeksBack) {
        DateTime now = DateTime.now();
        DateTime startOfCycle = now.minusWeeks(weeksBack).dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
        DateTime endOfCycle = now.minusWeeks(weeksBack).dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
        return getAppsStats(startOfCycle, endOfCycle);
    }

    /**
     * Covers one whole calendar month: monthsBack 0 is the current month from its first day at
     * midnight to its last day at 23:59:59.999, and 1 is the month before. minusMonths may clamp
     * the day of the month, which has no effect because the day is reset right after.
     */
    public Collection<AppSavingStats> getMonthsBackCycleAppStats(int monthsBack) {
        DateTime now = DateTime.now();
        DateTime startOfCycle = now.minusMonths(monthsBack).dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        DateTime endOfCycle = now.minusMonths(monthsBack).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
        return getAppsStats(startOfCycle, endOfCycle);
    }


    /**
     * One entry per calendar month that has rows, newest first. numRoamingDays counts the distinct
     * dates that have roaming rows (data_plan_id 1), however many apps saved on them. A month counts
     * as domestic when it has more distinct dates than roaming ones, and as roaming when it has any.
     * For example, 3 days of which one has 2 roaming rows makes a month both domestic and roaming.
     */
    public List<MonthlyCycleListItemData> getMonthlyCycleListItemData() {
        Logger.dfmt("Called");

        // Unlike getAppsStats there is no catch here, so any exception that leaves retry reaches
        // the caller.
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<List<MonthlyCycleListItemData>>() {
            @Override
            public List<MonthlyCycleListItemData> call() {
                Cursor c = null;
                try {
                    // Local rows get data_plan_id 0, so they add to saved and numDays but never to
                    // numRoamingDays. bytes_saved is computed for each row before the SUM. The
                    // month pattern is passed as an argument for the same String.format reason as
                    // in getMinDateOfSavings.
                    final String query = String.format("SELECT STRFTIME(%s, date) as month, SUM(bytes_saved) saved, COUNT(*) as numRows, COUNT(DISTINCT(date)) as numDays, COUNT(DISTINCT(CASE WHEN data_plan_id = 1 THEN date END)) as numRoamingDays " +
                            "FROM ( " +
                            "SELECT data_plan_id data_plan_id, date date, bytes_before-bytes_after bytes_saved FROM %s " +
                            "UNION ALL " +
                            "SELECT 0, date date, bytes_before-bytes_after bytes_saved FROM %s " +
                            ") " +
                            "GROUP BY month " +
                            "ORDER BY month DESC", "'%Y-%m'", "app_savings", "app_local_savings");

                    final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();

                    c = dbw.rawQuery(query, new String[] {});
                    Logger.dfmt("Retrieved %d rows", c.getCount());

                    ArrayList<MonthlyCycleListItemData> tmpData = new ArrayList<>();
                    while(c.moveToNext()) {
                        final String monthStr = c.getString(c.getColumnIndex("month"));
                        // The month string has the yyyy-MM shape that sqliteMonthFormat expects.
                        final Date month = DateUtils.parseDate(sqliteMonthFormat, monthStr);

                        final long saved = c.getLong(c.getColumnIndex("saved"));
                        // numRows is read only for the log line below.
                        final int numRows = c.getInt(c.getColumnIndex("numRows"));
                        final int numDays = c.getInt(c.getColumnIndex("numDays"));
                        final int numRoamingDays = c.getInt(c.getColumnIndex("numRoamingDays"));
                        boolean isDomestic = numDays > numRoamingDays;
                        boolean isRoaming = numRoamingDays > 0;

                        Logger.ifmt("month=%s: saved=%d, numRows=%d, numDays=%d, numRoaming=%d, isDomestic=%s, isRoaming=%s", month, saved, numRows, numDays, numRoamingDays, isDomestic, isRoaming);
                        tmpData.add(new MonthlyCycleListItemData(month, saved, isDomestic, isRoaming));
                    }

                    return tmpData;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });

    }

    /**
     * Returns the highest trip_id among the roaming rows (data_plan_id 1) of app_savings, or -1.
     * Callers pass the result straight into trip_id filters.
     */
    public long getLastRoamingTripId() {
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Long>() {
            @Override
            public Long call()  {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                String query = String.format("SELECT MAX(trip_id) FROM %s WHERE data_plan_id = 1", "app_savings");
                // The cursor is opened before the try, so the close in finally covers everything
                // after the query.
                final Cursor c = dbw.rawQuery(query, new String[] {});
                try {
                    if (!c.moveToFirst()) {
                        Logger.i("No roaming trip ID found..");
                        return -1L;
                    }
                    final long res = c.getLong(0);
                    Logger.ifmt("Last roaming trip ID is %d", res);
                    // A 0 result is mapped to -1 like the no-row case, so a trip id of 0 reads the
                    // same as no trip.
                    return res == 0 ? -1L : res;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
    }


    /**
     * Sums saved bytes in both tables for the trip that getLastRoamingTripId returns. That call
     * runs inside this retry and runs its own retry. With no roaming trip, the filter becomes
     * trip_id = -1.
     */
    public long getLastRoamingTripSavedBytes() {
        DbRetryUtil dbRetryUtil = DaggerInjector.graph().get(DbRetryUtil.class);
        return dbRetryUtil.retry(new DbRetryUtil.Callable<Long>() {
            @Override
            public Long call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                long lastRoamingTripId = getLastRoamingTripId();
                String query = String.format("SELECT SUM(bytes_saved) FROM (" +
                                "SELECT bytes_before-bytes_after bytes_saved FROM %s WHERE trip_id = ?" +
                                " UNION ALL " +
                                "SELECT bytes_before-bytes_after bytes_saved FROM %s WHERE trip_id = ?)",
                        "app_savings", "app_local_savings");

                // The same trip id is bound to the placeholder in each half of the union.
                final Cursor c = dbw.rawQuery(query, new String[]{Long.toString(lastRoamingTripId), Long.toString(lastRoamingTripId)});

                try {

                    if (!c.moveToFirst()) {
                        return 0L;
                    }
                    // Column 0 is the only column, the SUM.
                    final long res = c.getLong(0);
                    Logger.ifmt("lastRoamingTripSavedBytes are %d saved for trip %d", res, lastRoamingTripId);

                    return res;
                } finally {
                    if (c != null) c.close();
                }

            }
        });


    }

    /**
     * Lists one TripInfo per trip_id among the rows that match the clause, with its first and last
     * day, smallest trip id first.
     */
    public List<TripInfo> getRoamingTrips(final WhereArguments whereArguments) {
        Logger.dfmt("Called");

        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<List<TripInfo>>() {
            @Override
            public List<TripInfo> call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                // Unlike getDailyAppStats, the clause is applied once, to the outer query over the
                // union, so whereArguments.args is bound exactly as given. The clause text is
                // formatted into the SQL, while its values stay in args.
                final String query = String.format("SELECT trip_id, STRFTIME(%s, MIN(date)) as min_date, STRFTIME(%s, MAX(date)) as max_date " +
                                "FROM " +
                                "(" +
                                "SELECT * FROM %s" +
                                " UNION ALL " +
                                "SELECT * FROM %s)" +
                                " WHERE %s " +
                                "GROUP BY trip_id " +
                                "ORDER BY trip_id ASC",
                        "'%Y-%m-%d'", "'%Y-%m-%d'", "app_savings", "app_local_savings", whereArguments.clause);

                final Cursor c = dbw.rawQuery(query, whereArguments.args);

                try {
                    Logger.dfmt("Retrieved %s roaming trip rows for '%s'", c.getCount(), whereArguments);
                    ArrayList<TripInfo> results = new ArrayList<>();
                    while (c.moveToNext()) {
                        final long tripID = c.getLong(c.getColumnIndex("trip_id"));
                        // min_date and max_date come back as yyyy-MM-dd, which matches
                        // sqliteDayFormat.
                        final Date minDate = DateUtils.parseDate(sqliteDayFormat, c.getString(c.getColumnIndex("min_date")));
                        final Date maxDate = DateUtils.parseDate(sqliteDayFormat, c.getString(c.getColumnIndex("max_date")));

                        Logger.ifmt("trip=%s, min_date='%s', max_date='%s'", tripID, minDate, maxDate);
                        results.add(new TripInfo(tripID, minDate, maxDate));

                    }

                    return results;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
     }



    /**
     * Returns one DailyStats per day in ascending order, each holding a summed AppSavingStats for
     * every app with rows that day. Unlike getAppsStats, apps with equal before and after bytes
     * are kept. The list is then passed with rangeStart and rangeEnd to missingDaysFiller to add
     * entries for absent days.
     */
    public List<DailyStats> getDailyAppStats(final WhereArguments whereArguments) {
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<List<DailyStats>>() {
            @Override
            public List<DailyStats> call() {
                Logger.dfmt("getDailyAppStats whereArguments=%s", whereArguments);

                final String query = String.format("SELECT STRFTIME(%s, date) AS day, app_name, SUM(bytes_before) bytes_before, SUM(bytes_after) bytes_after " +
                                "FROM " +
                                "(" +
                                "SELECT date date, app_name app_name, bytes_before bytes_before, bytes_after bytes_after FROM %s WHERE %s " +
                                "UNION ALL " +
                                "SELECT date date, app_name app_name, bytes_before bytes_before, bytes_after bytes_after FROM %s WHERE %s " +
                                ") " +
                                "GROUP BY day, app_name " +
                                "ORDER BY day ASC",
                        "'%Y-%m-%d'", "app_savings", whereArguments.clause, "app_local_savings", whereArguments.clause);

                // the clause appears in both halves of the union, so its arguments are bound twice
                String[] args = whereArguments.args;
                // Null args stay null. Otherwise [x, y] becomes [x, y, x, y], filling the first
                // half's placeholders and then the second half's.
                if (args != null) {
                    args = new String[whereArguments.args.length * 2];
                    System.arraycopy(whereArguments.args, 0, args, 0, whereArguments.args.length);
                    System.arraycopy(whereArguments.args, 0, args, whereArguments.args.length, whereArguments.args.length);
                }

                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();

                final Cursor c = dbw.rawQuery(query, args);

                try {
                    ArrayList<DailyStats> result = new ArrayList<>();
                    DailyStats currentDailyStats = null;
                    // Rows arrive sorted by day, so all apps of one day come one after another. A
                    // change of day closes the current DailyStats and opens the next one.
                    while (c.moveToNext()) {
                        final Date day = DateUtils.parseDate(sqliteDayFormat, c.getString(c.getColumnIndex("day")));
                        if (currentDailyStats == null) {
                            currentDailyStats = new DailyStats(day);
                        }
                        else if (!currentDailyStats.day.equals(day)) {
                            result.add(currentDailyStats);
                            currentDailyStats = new DailyStats(day);
                        }

                        final String appName = c.getString(c.getColumnIndex("app_name"));
                        final long bytesBefore = c.getLong(c.getColumnIndex("bytes_before"));
                        final long bytesAfter = c.getLong(c.getColumnIndex("bytes_after"));

                        Logger.ifmt("day=%s, appName=%s, bytesBefore=%s, bytesAfter=%s", SqlUtils.toSqlDateString(day), appName, bytesBefore, bytesAfter);
                        // Each row already sums both tables for that day and app, so each app
                        // appears once per day.
                        currentDailyStats.savings.add(new AppSavingStats(appName, bytesBefore, bytesAfter));
                    }

                    // Adds the last open day; with no rows at all the list stays empty before
                    // filling.
                    if (currentDailyStats != null) {
                        result.add(currentDailyStats);
                    }

                    // The helper tells the filler how to read an entry's day and how to build an
                    // empty entry, here a DailyStats with no savings.
                    List<DailyStats> resultFinal = missingDaysFiller.addMissingDays(result,
                            whereArguments.rangeStart, whereArguments.rangeEnd, new MissingDaysFiller.Helper<DailyStats>() {
                                @Override
                                public Date extract(DailyStats obj) {
                                    return obj.day;
                                }

                                @Override
                                public DailyStats createFillerForDate(Date day) {
                                    return new DailyStats(day);
                                }
                            });

                    Logger.ifmt("ndays=%s, ndaysFinal=%s, nrows=%s", result.size(), resultFinal.size(), c.getCount());
                    return resultFinal;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
    }

    /**
     * A negative tripId selects the latest roaming trip, found through getLastRoamingTripId inside
     * an extra retry. The returned WhereArguments carries null range dates, so start and end serve
     * only as SQL values and getDailyAppStats passes nulls to missingDaysFiller for trips.
     */
    public WhereArguments getWhereArgumentsForTrip(long tripId, Date start, Date end) {
        final long finalTripId;
        if (tripId < 0) {
            final  SavingStatsRetriever retriever = this;
            finalTripId = DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Long>() {
                @Override
                public Long call() {
                    return retriever.getLastRoamingTripId();
                }
            });
        }
        else {
            finalTripId = tripId;
        }
        final String sqlStart = SqlUtils.toSqlDateString(start);
        final String sqlEnd = SqlUtils.toSqlDateString(end);
        Logger.ifmt("finalTripId=%s, start='%s', end='%s'", finalTripId, sqlStart, sqlEnd);

        // Three values in clause order: trip id, inclusive start, exclusive end.
        return new WhereArguments("trip_id = ? AND ? <= date AND date < ?",
                new String[] {Long.toString(finalTripId), sqlStart, sqlEnd}, null, null);
    }

    /**
     * Unlike the trip variant, start and end are also stored as the range, so getDailyAppStats can
     * fill the days between them.
     */
    public WhereArguments getWhereArgumentsForRange(final Date start, final Date end) {
        return new WhereArguments("? <= date AND date < ?",
                new String[] {SqlUtils.toSqlDateString(start), SqlUtils.toSqlDateString(end)}, start, end);
    }

    /**
     * Like getWhereArgumentsForRange, it also keeps start and end as the range for gap filling.
     */
    public WhereArguments getWhereArgumentsForRoamingRange(Date start, Date end) {
        // roaming == data_plan_id is roaming (1).
        return new WhereArguments("data_plan_id=1 AND ? <= date AND date < ?",
                new String[] {SqlUtils.toSqlDateString(start), SqlUtils.toSqlDateString(end)}, start, end);
    }


    /**
     * A tripId below zero means the last roaming trip.
     */
    public List<DailyStats> getDailyAppStatsForRoamingTrip(long tripId, Date start, Date end) {
        return getDailyAppStats(getWhereArgumentsForTrip(tripId, start, end));
    }

    public List<DailyStats> getDailyAppStatsForRange(final Date start, final Date end) {
        return getDailyAppStats(getWhereArgumentsForRange(start, end));
    }


    /**
     * Saved bytes over from <= date < to across both tables, or 0 when the cursor has no row.
     */
    public long getTotalSavedBytes(final Date from, final Date to) {
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Long>() {
            @Override
            public Long call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                Cursor c = null;
                try {
                    long result;
                    final String fromStr = SqlUtils.toSqlDateString(from);
                    final String toStr = SqlUtils.toSqlDateString(to);
                    final String query = String.format("SELECT SUM(saved_bytes) FROM (" +
                                    "SELECT bytes_before-bytes_after saved_bytes FROM %s WHERE date >= ? AND date < ?" +
                                    " UNION ALL " +
                                    "SELECT bytes_before-bytes_after saved_bytes FROM %s WHERE date >= ? AND date < ?)",
                            "app_savings", "app_local_savings"
                    );

                    // fromStr and toStr are bound twice, once for each half of the union.
                    c = dbw.rawQuery(query, new String[]{fromStr, toStr, fromStr, toStr});
                    if (!c.moveToFirst()) {
                        Logger.i("No savings from %s to %s...");
                        return 0L;
                    }
                    result =  c.getLong(0);
                    Logger.ifmt("totalSavedBytes from %s to %s = %d", fromStr, toStr, result);
                    return result;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
    }

    /**
     * Sums before and after bytes separately over from <= date < to across both tables and hands
     * them to TotalStatsForRange, which derives the saved bytes and the ratio.
     */
    public TotalStatsForRange getTotalStatsForRange(final DateTime from, final DateTime to) {
        DbRetryUtil dbRetryUtil = DaggerInjector.graph().get(DbRetryUtil.class);
        return dbRetryUtil.retry(new DbRetryUtil.Callable<TotalStatsForRange>() {
            @Override
            public TotalStatsForRange call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                Cursor c = null;
                try {
                    final String fromStr = SqlUtils.toSqlDateString(from);
                    final String toStr = SqlUtils.toSqlDateString(to);
                    final String query = String.format("SELECT SUM(bytes_before) sum_bytes_before, SUM(bytes_after)  sum_bytes_after FROM (" +
                                    "SELECT bytes_before, bytes_after FROM %s WHERE date >= ?  AND date < ?" +
                                    " UNION ALL " +
                                    "SELECT bytes_before, bytes_after FROM %s WHERE date >= ? AND date < ?)",
                            "app_savings", "app_local_savings"
                    );

                    c = dbw.rawQuery(query, new String[]{fromStr, toStr, fromStr, toStr});
                    if (!c.moveToFirst()) {
                        Logger.i("No savings from %s to %s...");
                        return TotalStatsForRange.empty();
                    }
                    Long bytesBefore = c.getLong(0);
                    Long bytesAfter = c.getLong(1);
                    // The constructor takes bytes used first, so bytesAfter goes before
                    // bytesBefore. For example, 1000 before and 300 after gives bytesSaved 700.
                    return new TotalStatsForRange(bytesAfter, bytesBefore);
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });


    }

    /**
     * All-time saved bytes across both tables, with no date filter.
     */
    public long getTotalSavedBytes() {
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Long>() {
            @Override
            public Long call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                Cursor c = null;
                try {
                    long result;
                    final String query = String.format("SELECT SUM(saved_bytes) FROM (" +
                                    "SELECT bytes_before-bytes_after saved_bytes FROM %s " +
                                    "UNION ALL " +
                                    "SELECT bytes_before-bytes_after saved_bytes FROM %s)",
                            "app_savings", "app_local_savings"
                    );

                    c = dbw.rawQuery(query, new String[] {});
                    if (!c.moveToFirst()) {
                        Logger.i("No savings exist yet..");
                        return 0L;
                    }
                    result =  c.getLong(0);
                    Logger.ifmt("totalSavedBytes=%d", result);
                    return result;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
    }

    /**
     * Saved bytes from app_local_savings only, which is the local share of the all-time total
     * above.
     */
    public long getTotalLocalSavedBytes() {
        return DbRetryUtil.getInstance().retry(new DbRetryUtil.Callable<Long>() {
            @Override
            public Long call() {
                final SQLiteDatabase dbw = ExtendDatabaseWrapper.getInstance().getDatabase();
                Cursor c = null;
                try {
                    long result;
                    final String query = String.format("SELECT SUM(bytes_before-bytes_after) saved_bytes FROM %s", "app_local_savings");

                    c = dbw.rawQuery(query, new String[] {});
                    if (!c.moveToFirst()) {
                        Logger.i("No local savings exist yet..");
                        return 0L;
                    }
                    result =  c.getLong(0);
                    Logger.ifmt("totalLocalSavedBytes=%d", result);
                    return result;
                }
                finally {
                    if (c != null) c.close();
                }
            }
        });
    }

}
