/*
 * Records events through the graph's Eventer and reads them back through a separately built
 * AnalyticsTable on the same database, keeping only unsynced rows of one event type. The tests
 * cover the extras stored as JSON, the timestamp range, marking rows synced, settings events for
 * one setting being left out, and low-resources mode recording nothing.
 */
package com.meltelio.android.common.storage;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analytics events: the graph's Eventer writes them into the "analytics" table, and the table
 * sync reads the unsynced rows and flags them synced.
 */
@RunWith(RobolectricTestRunner.class)
public class EventerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The table as the sync service gets it: AnalyticsTable is unscoped, so the graph builds one
     * per injection, on its one database.
     */
    private AnalyticsTable syncSideTable() {
        // A new Gson is all the table needs besides the context and database.
        return new AnalyticsTable(app, ExtendDatabaseWrapper.getInstance(), new Gson());
    }

    /**
     * Casts every unsynced row to EventBaseTable.Row and keeps those of the given type in the
     * order the table returns them.
     */
    private static List<SyncableRow> unsynced(AnalyticsTable table, String eventType) {
        List<SyncableRow> rows = new ArrayList<>();
        for (SyncableRow row : table.getAllUnsynchedRows()) {
            if (((EventBaseTable.Row) row).eventType.equals(eventType)) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void recordedEventIsReadBySyncAndMarkedSynced() {
        Eventer eventer = DaggerInjector.graph().get(Eventer.class);
        // Taken before the write, so the row's timestamp must fall between this and the time of
        // the check.
        long before = System.currentTimeMillis();
        eventer.addEvent("screen_opened", ImmutableMap.of("screen", "overview"));

        AnalyticsTable table = syncSideTable();
        List<SyncableRow> rows = unsynced(table, "screen_opened");
        assertEquals(1, rows.size());
        EventBaseTable.Row row = (EventBaseTable.Row) rows.get(0);
        // The extras map is stored as a JSON object string.
        assertEquals("{\"screen\":\"overview\"}", row.extra);
        assertTrue(row.timestamp.getMillis() >= before && row.timestamp.getMillis() <= System.currentTimeMillis());

        // Only the rows passed in are flagged synced.
        table.markRowsSynced(rows);
        eventer.addEvent("screen_closed", ImmutableMap.of("screen", "overview"));
        // Only the rows handed in are flagged; an event recorded afterwards waits for the next sync.
        assertTrue(unsynced(table, "screen_opened").isEmpty());
        assertEquals(1, unsynced(table, "screen_closed").size());
    }

    @Test
    public void settingsEventsLeaveOutTheSpammySetting() {
        Eventer eventer = DaggerInjector.graph().get(Eventer.class);
        // The last-sync-time setting must produce no row, so only the vpn.enabled event remains;
        // its extra parses back to the keys name and new_value, and map equality ignores key
        // order.
        eventer.addSettingsEvent("client.sync.last_sync_time", "1425300000");
        eventer.addSettingsEvent("vpn.enabled", "true");

        List<SyncableRow> rows = unsynced(syncSideTable(), "auto_settings");
        assertEquals(1, rows.size());
        assertEquals(ImmutableMap.of("new_value", "true", "name", "vpn.enabled"),
                eventer.jsonObjectStringToMap(((EventBaseTable.Row) rows.get(0)).extra));
    }

    @Test
    public void lowResourcesModeRecordsNothing() {
        // The flag is set before the Eventer is fetched; afterwards neither plain events nor
        // settings events produce rows.
        CommonSettings.getInstance().lowResourcesModeExperiment().set(true);
        Eventer eventer = DaggerInjector.graph().get(Eventer.class);
        eventer.addEvent("screen_opened", ImmutableMap.of("screen", "overview"));
        eventer.addSettingsEvent("vpn.enabled", "true");

        assertTrue(unsynced(syncSideTable(), "screen_opened").isEmpty());
        assertTrue(unsynced(syncSideTable(), "auto_settings").isEmpty());
    }
}
