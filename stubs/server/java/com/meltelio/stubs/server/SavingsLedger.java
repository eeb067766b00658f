// Stand-in for the app's back end, written for this project: the byte counts its compression
// proxy keeps, and the savings a client sync (android/v3/client_sync) answers from them.
package com.meltelio.stubs.server;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Every response the proxy relayed for a device: pid, app, when, and the body bytes before and
 * after compression. Each transfer gets a stamp (milliseconds, strictly increasing); a sync is
 * answered with the transfers stamped after the client's last sync time and up to a cut that the
 * client keeps as its next last sync time, so each transfer is reported exactly once.
 */
public final class SavingsLedger {
    /**
     * App name used when the proxied request did not say which app sent it.
     */
    public static final String UNKNOWN_APP = "unknown";

    /**
     * One relayed response.
     */
    public static final class Transfer {
        public final String pid;
        public final String app;
        public final long timeMillis;
        public final long stamp;
        public final long bytesBefore;
        public final long bytesAfter;

        Transfer(String pid, String app, long timeMillis, long stamp, long bytesBefore, long bytesAfter) {
            this.pid = pid;
            this.app = app;
            this.timeMillis = timeMillis;
            this.stamp = stamp;
            this.bytesBefore = bytesBefore;
            this.bytesAfter = bytesAfter;
        }

        @Override
        public String toString() {
            return "Transfer{pid=" + pid + ", app=" + app + ", time=" + timeMillis + ", before="
                    + bytesBefore + ", after=" + bytesAfter + "}";
        }
    }

    /**
     * A roaming trip of a device, from its RoamingStarted to its RoamingStopped event (endMillis
     * is Long.MAX_VALUE while it lasts). Trips are numbered from 1; trip 0 is home.
     */
    public static final class RoamingTrip {
        public final int tripId;
        public final long startMillis;
        public final long endMillis;

        RoamingTrip(int tripId, long startMillis, long endMillis) {
            this.tripId = tripId;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }

        boolean contains(long timeMillis) {
            return startMillis <= timeMillis && timeMillis < endMillis;
        }
    }

    public static final int HOME_TRIP_ID = 0;

    private final List<Transfer> transfers = new ArrayList<Transfer>();
    private long lastStamp = 0;

    /**
     * Counts one relayed response; without an app it is filed under UNKNOWN_APP.
     */
    public synchronized void record(String pid, String app, long bytesBefore, long bytesAfter) {
        long now = System.currentTimeMillis();
        transfers.add(new Transfer(pid, app == null || app.isEmpty() ? UNKNOWN_APP : app, now,
                nextStamp(now), bytesBefore, bytesAfter));
    }

    /**
     * A stamp that every transfer recorded so far is at or below and every later one above.
     */
    public synchronized long cut() {
        return nextStamp(System.currentTimeMillis());
    }

    private long nextStamp(long now) {
        lastStamp = Math.max(now, lastStamp + 1);
        return lastStamp;
    }

    /**
     * The device's transfers stamped after sinceStamp and at most untilStamp, oldest first.
     */
    public synchronized List<Transfer> getTransfers(String pid, long sinceStamp, long untilStamp) {
        List<Transfer> result = new ArrayList<Transfer>();
        for (Transfer transfer : transfers) {
            if (transfer.pid.equals(pid) && transfer.stamp > sinceStamp && transfer.stamp <= untilStamp) {
                result.add(transfer);
            }
        }
        return result;
    }

    public List<Transfer> getTransfers(String pid) {
        return getTransfers(pid, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public synchronized long getBytesBefore(String pid, String app) {
        long sum = 0;
        for (Transfer transfer : transfers) {
            if (transfer.pid.equals(pid) && transfer.app.equals(app)) {
                sum += transfer.bytesBefore;
            }
        }
        return sum;
    }

    public synchronized long getBytesAfter(String pid, String app) {
        long sum = 0;
        for (Transfer transfer : transfers) {
            if (transfer.pid.equals(pid) && transfer.app.equals(app)) {
                sum += transfer.bytesAfter;
            }
        }
        return sum;
    }

    /**
     * The device's roaming trips from its notified events, in time order: a RoamingStarted opens
     * a trip unless one is open, a RoamingStopped closes the open one.
     */
    public static List<RoamingTrip> roamingTrips(List<NotifiedEvent> events) {
        List<NotifiedEvent> sorted = new ArrayList<NotifiedEvent>(events);
        Collections.sort(sorted, (a, b) -> Long.compare(a.eventTimeSeconds, b.eventTimeSeconds));
        List<RoamingTrip> trips = new ArrayList<RoamingTrip>();
        long openStart = -1;
        for (NotifiedEvent event : sorted) {
            if (event.isRoamingStarted() && openStart < 0) {
                openStart = event.eventTimeSeconds * 1000;
            } else if (event.isRoamingStopped() && openStart >= 0) {
                trips.add(new RoamingTrip(trips.size() + 1, openStart, event.eventTimeSeconds * 1000));
                openStart = -1;
            }
        }
        if (openStart >= 0) {
            trips.add(new RoamingTrip(trips.size() + 1, openStart, Long.MAX_VALUE));
        }
        return trips;
    }

    /**
     * The transfers summed per trip, day and app, in the app's trips format:
     * {"<trip id>": {"roaming": bool, "stats": {"x<yyyyMMdd>": {"<app>": {"b": before, "a": after}}}}}.
     * Days are the device's (timeZone).
     */
    public static JsonObject tripsJson(List<Transfer> transfers, List<RoamingTrip> trips, TimeZone timeZone) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        dayFormat.setTimeZone(timeZone);
        // trip -> day -> app -> {before, after}
        Map<Integer, Map<String, Map<String, long[]>>> sums =
                new TreeMap<Integer, Map<String, Map<String, long[]>>>();
        for (Transfer transfer : transfers) {
            int tripId = HOME_TRIP_ID;
            for (RoamingTrip trip : trips) {
                if (trip.contains(transfer.timeMillis)) {
                    tripId = trip.tripId;
                    break;
                }
            }
            Map<String, Map<String, long[]>> days = sums.get(tripId);
            if (days == null) {
                days = new TreeMap<String, Map<String, long[]>>();
                sums.put(tripId, days);
            }
            String day = "x" + dayFormat.format(new Date(transfer.timeMillis));
            Map<String, long[]> apps = days.get(day);
            if (apps == null) {
                apps = new TreeMap<String, long[]>();
                days.put(day, apps);
            }
            long[] sum = apps.get(transfer.app);
            if (sum == null) {
                sum = new long[2];
                apps.put(transfer.app, sum);
            }
            sum[0] += transfer.bytesBefore;
            sum[1] += transfer.bytesAfter;
        }
        JsonObject tripsJson = new JsonObject();
        for (Map.Entry<Integer, Map<String, Map<String, long[]>>> trip : sums.entrySet()) {
            JsonObject stats = new JsonObject();
            for (Map.Entry<String, Map<String, long[]>> day : trip.getValue().entrySet()) {
                JsonObject apps = new JsonObject();
                for (Map.Entry<String, long[]> app : day.getValue().entrySet()) {
                    JsonObject bytes = new JsonObject();
                    bytes.addProperty("b", app.getValue()[0]);
                    bytes.addProperty("a", app.getValue()[1]);
                    apps.add(app.getKey(), bytes);
                }
                stats.add(day.getKey(), apps);
            }
            JsonObject tripJson = new JsonObject();
            tripJson.addProperty("roaming", trip.getKey() != HOME_TRIP_ID);
            tripJson.add("stats", stats);
            tripsJson.add(Integer.toString(trip.getKey()), tripJson);
        }
        return tripsJson;
    }
}
