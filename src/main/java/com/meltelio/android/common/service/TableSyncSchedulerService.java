package com.meltelio.android.common.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.Lists;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.MeltelioMarauderClient;
import com.meltelio.android.common.client.SyncClientInterface;
import com.meltelio.android.common.client.TableSynchronizerLegacy;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.common.storage.SyncableTable;
import com.meltelio.android.common.utils.AlarmHelper;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.marauder.MarauderEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.Duration;

/**
 * Runs a client sync, then uploads the unsynced rows of the subclass's tables and flags them
 * synced. Each table is sent as Marauder events, in batches when its params ask for them; a table
 * whose params turn Marauder off goes through the legacy web API table sync. A batch is flagged
 * synced only after the server accepted it, so a failed batch is sent again next time.
 */
public abstract class TableSyncSchedulerService extends IntentService {
    private static final Duration SYNC_INTERVAL = Duration.standardMinutes(30);
    private static final Duration FIRST_SYNC_DELAY = Duration.standardMinutes(5);

    @Inject
    MeltelioMarauderClient.Factory marauderClientFactory;

    public TableSyncSchedulerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // Subclasses read their injected fields right after super.onCreate().
        DaggerInjector.inject(this);
        super.onCreate();
    }

    protected abstract SyncClientInterface getSyncClient();

    /**
     * The tables to sync, by table name.
     */
    protected abstract Map<String, SyncableTable> getTables();

    protected abstract TableSyncParams getUploadParams() throws IOException;

    @Override
    protected void onHandleIntent(Intent intent) {
        SyncClientInterface syncClient = getSyncClient();
        if (syncClient != null) {
            try {
                Logger.i("Performing client sync...");
                Logger.ifmt("client sync result=%s", syncClient.sync());
            } catch (Exception e) {
                Logger.e(e, "client sync failed");
            }
        }

        TableSyncParams params;
        try {
            params = getUploadParams();
        } catch (IOException e) {
            Logger.e(e, "failed to get the upload params");
            return;
        }
        Map<String, SyncableTable> tables = getTables();
        MeltelioMarauderClient marauderClient = marauderClientFactory.create(params.marauderOverrideURL);
        for (TableSyncParams.IndividualTableParams tableParams : params.tables) {
            SyncableTable table = tables.get(tableParams.name);
            if (table == null) {
                Logger.wfmt("no table named '%s'", tableParams.name);
                continue;
            }
            if (!tableParams.upload) {
                Logger.ifmt("table '%s' is not to be uploaded", tableParams.name);
                continue;
            }
            try {
                syncTable(marauderClient, table, tableParams);
            } catch (Exception e) {
                Logger.e(e, "failed to sync table " + tableParams.name);
            }
        }
    }

    private static void syncTable(MeltelioMarauderClient marauderClient, SyncableTable table,
                                  TableSyncParams.IndividualTableParams tableParams) throws IOException {
        if (!tableParams.useMarauder) {
            new TableSynchronizerLegacy().syncTable(table);
            return;
        }
        List<SyncableRow> rows = table.getAllUnsynchedRows();
        if (rows.isEmpty()) {
            Logger.ifmt("table '%s' has no new rows to sync", table.getTableName());
            return;
        }
        Logger.ifmt("syncing %d rows from table '%s'", rows.size(), table.getTableName());
        // Without batches all the rows go in one request.
        int batchSize = tableParams.csvBatches ? tableParams.maxEventsPerBatch : rows.size();
        for (List<SyncableRow> batch : Lists.partition(rows, batchSize)) {
            List<MarauderEvent> events = Lists.newArrayListWithCapacity(batch.size());
            for (SyncableRow row : batch) {
                events.add(row.getMarauderEvent());
            }
            marauderClient.sendEvents(events);
            table.markRowsSynced(batch);
        }
        if (tableParams.deleteSyncedRows) {
            table.removeSyncedRows();
        }
    }

    /**
     * Starts the given service, which syncs at once.
     */
    public static void syncNow(Context context, Class<? extends TableSyncSchedulerService> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    /**
     * The alarm that starts the service directly every 30 minutes, first after 5; alarms now go
     * through RepeatingAlarmSchedulerReceiver, and this one is kept to cancel it.
     */
    public static AlarmHelper alarmHelper(Context context, final Class<? extends TableSyncSchedulerService> serviceClass) {
        return new AlarmHelper(context, SYNC_INTERVAL.getMillis(), FIRST_SYNC_DELAY.getMillis()) {
            @Override
            protected PendingIntent pendingIntent(Context context, int flags) {
                // Request code 0 and an intent without extras, so every helper for this class
                // resolves to the same alarm target.
                Intent intent = new Intent(context, serviceClass);
                return PendingIntent.getService(context, 0, intent, flags);
            }

            @Override
            protected String getTargetServiceName() {
                return serviceClass.getName();
            }
        };
    }
}
