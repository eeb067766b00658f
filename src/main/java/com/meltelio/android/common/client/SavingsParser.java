package com.meltelio.android.common.client;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.meltelio.android.common.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to parse savings JSON responses.
 */
public class SavingsParser {
    /** Trip data plan constant for roaming data */
    public static final int ROAMING_DATA_PLAN_ID = 1;
    /** Trip data plan constant for domestic data */
    public static final int DOMESTIC_DATA_PLAN_ID = 0;
    /** Date formatter for dates in the server JSON responses. */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd");

    /**
     * A savings entry.
     *
     * This is the per-app data parsed from the response
     * for one trip and one day.
     */
    public static class AppSavingsEntry {
        /**
         * When built by this parser, dataPlanID is ROAMING_DATA_PLAN_ID or DOMESTIC_DATA_PLAN_ID.
         */
        public final int tripID;
        public final int dataPlanID;
        public final Date date;
        public final String appName;
        /**
         * bytesBefore comes from the "b" field and bytesAfter from the "a" field.
         */
        public final long bytesBefore;
        public final long bytesAfter;
        /**
         * Creates a new savings entry.
         */
        public AppSavingsEntry(int tripID, int dataPlanID, Date date, String appName,
                long bytesBefore, long bytesAfter) {
            this.tripID = tripID;
            this.dataPlanID = dataPlanID;
            this.date = date;
            this.appName = appName;
            this.bytesBefore = bytesBefore;
            this.bytesAfter = bytesAfter;
        }
        @Override
        public String toString() {
            return Objects.toStringHelper(this)
                    .add("tripID", tripID)
                    .add("dataPlanID", dataPlanID)
                    .add("date", date)
                    .add("appName", appName)
                    .add("bytesBefore", bytesBefore)
                    .add("bytesAfter", bytesAfter)
                    .toString();
        }
    }
    /**
     * Returns a list of all savings entries for all trips.
     *
     * This parses the response and returns a list of app
     * savings entries.
     *
     * @param json the JSON response
     * @return the list of app savings entries
     */
    public static List<AppSavingsEntry>
    appSavingsEntriesFromServerStatsResponse(String json)
        throws JSONException, ParseException {
        // json must not be null, because this call dereferences it.
        Logger.dfmt("parsing %d bytes", json.length());
        List<AppSavingsEntry> result;
        // A body that is the literal text "null" means no stats and yields an empty list.
        if ("null".equals(json)) {
            result = Lists.newArrayList();
        } else {
            JSONObject jsonObject = new JSONObject(json);
            // optJSONObject returns null when "trips" is missing or is not an object, and that
            // case becomes an empty list.
            JSONObject tripsMapJson = jsonObject.optJSONObject("trips");
            result = appSavingEntriesForAllTrips(tripsMapJson);
        }
        return result;
    }
    /**
     * Returns a list of all app savings entries for all trips.
     * This takes the trips map object from the server JSON
     * response.
     *
     * @param tripsMap the trips map sub-object
     * @return list of app savings entries
     */
    public static List<AppSavingsEntry>
    appSavingEntriesForAllTrips(JSONObject tripsMap) throws
        JSONException, ParseException {
        List<AppSavingsEntry> result;
        // names() returns null for an object with no keys.
        if (tripsMap == null || tripsMap.names() == null) {
            result = Lists.newArrayList();
        } else {
            // Empty results are ArrayLists and filled ones LinkedLists, so callers must not rely
            // on the list type.
            result = Lists.newLinkedList();
            // Entries follow the order names() returns, not trip ID order.
            for (int i = 0; i < tripsMap.names().length(); ++i) {
                String tripIDStr = tripsMap.names().getString(i);
                Logger.dfmt("parsing trip_id=%s", tripIDStr);
                JSONObject tripInfo = tripsMap.getJSONObject(tripIDStr);
                if (tripInfo != null) {
                    if (!tripInfo.has("stats"))
                        // A trip without stats is skipped
                        continue;
                    JSONObject tripStats = tripInfo.getJSONObject("stats");
                    // A missing "roaming" field counts as domestic, and a non-boolean value
                    // throws.
                    boolean isTripRoaming = tripInfo.has("roaming") &&
                            tripInfo.getBoolean("roaming");
                    int dataPlan = isTripRoaming ?
                            ROAMING_DATA_PLAN_ID :
                            DOMESTIC_DATA_PLAN_ID;
                    // Trip keys must be decimal integers, for example "17" becomes 17. Otherwise
                    // NumberFormatException escapes, and it is unchecked.
                    result.addAll(
                            appSavingEntriesForTrip(
                                    Integer.parseInt(tripIDStr),
                                    dataPlan, tripStats));
                }
            }
        }
        return result;
    }
    /**
     * Returns a list of all app savings entries for a trip.
     *
     * This takes a trip stats map object from the server JSON
     * response.
     *
     * @param tripID the trip ID
     * @param dataPlanID the data plan ID
     * @param dailyAppsMap the trip stats map sub-object
     * @return list of app savings entries
     */
    public static List<AppSavingsEntry>
    appSavingEntriesForTrip(int tripID, int dataPlanID, JSONObject dailyAppsMap)
        throws JSONException, ParseException {
        List<AppSavingsEntry> result;
        // dailyAppsMap must not be null.
        if (dailyAppsMap.names() == null) {
            result = Lists.newArrayList();
        } else {
            result = Lists.newLinkedList();
            for (int i = 0; i < dailyAppsMap.names().length(); ++i) {
                String dateJSONStr = dailyAppsMap.names().getString(i);
                // Each date key maps to an object of app name to {"b": ..., "a": ...}.
                JSONObject appsMap = dailyAppsMap.getJSONObject(dateJSONStr);
                if (appsMap.names() != null) {
                    for (int j = 0; j < appsMap.names().length(); ++j) {
                        String appName = appsMap.names().getString(j);
                        JSONObject appInfo = appsMap.getJSONObject(appName);
                        if (appInfo != null) {
                            // A missing "b" or "a" throws, which aborts the whole parse.
                            long bytesBefore = appInfo.getLong("b");
                            long bytesAfter = appInfo.getLong("a");
                            Logger.dfmt("adding entry for app=%s, date=%s", appName, dateJSONStr);
                            result.add(new AppSavingsEntry(tripID, dataPlanID,
                                    parseResponseDate(dateJSONStr),
                                    appName, bytesBefore, bytesAfter));
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * The date in the response is in the YYYYMMDD format
     * with a one-character prefix.
     */
    private static Date parseResponseDate(String dateStr) throws ParseException {
        // For example, "x20140315" parses to midnight of 15 March 2014 in the default time zone.
        // An empty string throws StringIndexOutOfBoundsException.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(dateStr.substring(1));
        }
    }
}
