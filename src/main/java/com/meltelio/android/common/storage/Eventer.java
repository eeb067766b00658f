/*
 * Records analytics events by serialising each event's extra map to JSON and adding it to
 * AnalyticsTable, stamped with wall-clock time and elapsed time since boot. The low-resources
 * experiment flag is read from CommonSettings once, in the constructor. While it is true, every
 * add is dropped, and a later change to the setting takes effect only in a new Eventer.
 */
package com.meltelio.android.common.storage;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.meltelio.android.common.utils.EventsFilter;
import com.meltelio.android.common.utils.GsonUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.joda.time.Instant;

@Singleton
public class Eventer extends BaseEventer {
    private final AnalyticsTable analyticsTable;
    private final EventsFilter eventsFilter;
    private final Gson gson;
    private final ThreadedSerialExecutor serialExecutor;
    private final boolean lowResourceModeExperiment;

    /**
     * Setting names that addSettingsEvent never records.
     */
    private static final ImmutableSet<String> SPAMMY_SETTINGS_NAMES = ImmutableSet.of(
      "client.sync.last_sync_time"
    );

    @Inject
    public Eventer(
      AnalyticsTable analyticsTable,
      EventsFilter eventsFilter,
      Gson gson,
      ThreadedSerialExecutor serialExecutor,
      CommonSettings commonSettings) {
        this.analyticsTable = analyticsTable;
        this.eventsFilter = eventsFilter;
        this.gson = gson;
        this.serialExecutor = serialExecutor;
        lowResourceModeExperiment = commonSettings.lowResourcesModeExperiment().get();
    }

    public void addSettingsEvent(String name, String value) {
        if (!lowResourceModeExperiment && !SPAMMY_SETTINGS_NAMES.contains(name)) {
            addEvent("auto_settings", ImmutableMap.of("new_value", value, "name", name));
        }
    }

    @Override
    public void addEvent(String name, Map<String, ?> extra) {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so uptime stays
        // monotonic when the wall clock is changed.
        addEventToTable(name, Instant.now(), SystemClock.elapsedRealtime(), extra);
    }

    public void addEventWithExplicitTimestamp(String name, Instant time, Map<String, ?> extra) {
        addEventToTable(name, time, SystemClock.elapsedRealtime(), extra);
    }

    private void addEventToTable(String name, Instant time, long uptime, Map<String, ?> extra) {
        if (!lowResourceModeExperiment) {
            // A null extra throws NullPointerException and an "id" key throws
            // IllegalArgumentException, both before filtering; in low-resources mode neither check
            // runs.
            Preconditions.checkNotNull(extra);
            Preconditions.checkArgument(!extra.containsKey("id"));
            // Events the filter rejects are neither stored nor logged.
            if (!eventsFilter.shouldSkip(name, extra)) {
                analyticsTable.addEvent(new EventBaseTable.EventFields(time, uptime, name, gson.toJson(extra)));
                Logger.dfmt("name=%s, extras=%s", name, gson.toJson(extra));
            }
        }
    }

    /**
     * Parses a JSON object string with this Eventer's Gson.
     */
    public Map<String, ?> jsonObjectStringToMap(String jsonObjectString) {
        return GsonUtils.jsonObjectStringToMap(gson, jsonObjectString);
    }

    // Does nothing.
    public static void placeholder(Object... things) {
    }
}
