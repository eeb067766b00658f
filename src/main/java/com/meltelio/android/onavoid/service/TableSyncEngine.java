/*
 * Background thread that periodically syncs the client and a fixed list of tables with the server.
 * Every INTERVAL it calls trySyncing, which syncs only if enough time has passed since the last
 * successful sync, with a shorter threshold on wifi than on mobile; forceSyncing skips both
 * checks. sync is synchronized, so a forced sync from another thread and the loop never run at the
 * same time.
 */
package com.meltelio.android.onavoid.service;

import android.content.Context;

import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.client.TableSynchronizerLegacy;
import com.meltelio.android.common.network.NetworkType;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.storage.SyncableTable;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.client.SyncClient;

import java.util.Date;

public class TableSyncEngine extends Thread {
    private static final long INTERVAL = VersionInfo.DEBUG_VERSION ? 120000 : 300000;   // 2/5 minutes between syncs

    // minimal time since last sync before syncing again; shorter on debug (2 min in wifi, 30 min in mobile)
    private static final long WIFI_SYNC_INTERVAL =
            VersionInfo.DEBUG_VERSION ? 120000 :
                    6 * 60 * 60 * 1000;    // 6 hours
    private static final long MOBILE_SYNC_INTERVAL =
            VersionInfo.DEBUG_VERSION ? 30 * 60 * 1000 :
                    2 * 24 * 60 * 60 * 1000; // 2 days

    private final Context context;
    private SyncClient client;
    private SyncableTable[] tablesToSync;
    /**
     * Wall-clock time of the last fully successful sync; it starts at construction time, so the
     * first automatic sync waits out a full threshold.
     */
    private long lastSync;

    public TableSyncEngine(Context context, SyncClient client, SyncableTable... tablesToSync) {
        this.context = context;
        this.client = client;
        this.tablesToSync = tablesToSync;
        this.lastSync = new Date().getTime();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(INTERVAL);
                trySyncing();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread; interrupting it is how this
                // loop is stopped.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                Logger.w("Got exception: " + e);
                ExceptionLogger.logException(e);
            }
        }
    }

    public void trySyncing() {
        long now = new Date().getTime();

        if (NetworkUtils.getNetworkType(context) == NetworkType.WIFI &&
                (lastSync == -1 || now - lastSync > WIFI_SYNC_INTERVAL)) {
            Logger.i("In wifi - Syncing.");
            sync();
        } else if (NetworkUtils.getNetworkType(context) == NetworkType.MOBILE &&
                (lastSync == -1 || now - lastSync > MOBILE_SYNC_INTERVAL)) {
            Logger.i("In mobile but time elapsed - Syncing.");
            sync();
        }
    }

    public void forceSyncing() {
        Logger.i("Forcing syncing.");
        sync();
    }

    private synchronized void sync() {
        try {
            Logger.i("Performing client sync...");
            client.sync();
            Logger.i("Performing tables sync...");

            for (SyncableTable table : tablesToSync) {
                Logger.i("Syncing table '" + table.getTableName() + "'...");
                new TableSynchronizerLegacy().syncTable(table);
                Logger.i("Table '" + table.getTableName() + "' synced successfully");
            }

            // Updated only after the client and every table succeed, so a failure anywhere leaves
            // lastSync unchanged and the next tick tries again.
            lastSync = new Date().getTime();
            Logger.i("Sync successful for all tables.");
        } catch (Exception e) {
            Logger.w("Caught exception: " + e);

            ExceptionLogger.logException(e);
        }
    }
}
