/*
 * Limits forced stats syncs. The background service is asked to sync only if more than ten minutes
 * have passed since the last request stored in the system repository, and then the new request
 * time is saved.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

public class StatsRefresher {

    private final Context context;

    public StatsRefresher(Context context) {
        // Keeps the application context, so no activity is held.
        this.context = context.getApplicationContext();
    }

    public void maybeRefresh() {
        long lastSyncTime = SystemRepository.getInstance().getLastStatsRefreshRequestTimestamp();
        long now = System.currentTimeMillis();
        final int minInterval = 10 * 60 * 1000;
        // Strictly greater: a gap of exactly 600000 ms does not trigger a sync.
        if (now - lastSyncTime > minInterval) {
            Logger.i("Sending Refresh command.");
            BackgroundService.sendIntentToForceSync(context);
            SystemRepository.getInstance().setLastStatsRefreshRequestTimestamp(now);
        } else {
            Logger.d("not enough time elapsed");
        }
    }

}
