package com.meltelio.android.onavoid.service.proxy.cache;

import android.content.Context;

import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;
import com.meltelio.android.onavoid.storage.database.AppLocalSavingsTable;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Submitter of app savings that are calculated from cached flows.
 * <p/>
 * It acts on the savings table and only updates the "cache savings" column.
 */
public class AppCacheSavingsSubmitter {

    private final LogInterface log = Logger.NORMAL_LOG;

    private final AppLocalSavingsTable appLocalSavingsTable;
    private final Executor executor;

    /**
     * Created lazily on the first getInstance call and then shared by every caller. Only the first
     * caller's Context is ever used.
     */
    private static AppCacheSavingsSubmitter instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AppCacheSavingsSubmitter getInstance(Context context) {
        if (instance == null) {
            instance = new AppCacheSavingsSubmitter(
                    AppLocalSavingsTable.create(context),
                    ThreadedSerialExecutor.createWithDefaultExecutor());
        }
        return instance;
    }

    public AppCacheSavingsSubmitter(
            AppLocalSavingsTable appLocalSavingsTable,
            Executor executor) {

        this.appLocalSavingsTable = appLocalSavingsTable;
        this.executor = executor;
    }

    public void updateAppCacheSavings(final String appName, final long cacheBytesSaved) {
        // Zero and negative amounts are logged and dropped before anything is queued on the
        // executor.
        if (cacheBytesSaved <=0) {
            log.wfmt(
                    "Ignoring illegal cache savings: appName=%s, cacheBytesSaved=%s",
                    appName,
                    cacheBytesSaved);
            return;
        }

        // The date is taken on the calling thread, so it is the day the saving was reported, not
        // the day the queued task runs. Every report made within one day carries the same
        // start-of-day date.
        final Date date = DateUtils.startOfDay(new Date());

        // The appName include a version (e.g. com.whatsapp:630300). We only want the actual app
        // name (e.g com.whatsapp).
        int versionIndex = appName.lastIndexOf(':');
        // Only the last colon splits the name: "a:b:7" becomes "a:b". A name without a colon is
        // kept whole.
        final String appNameWithoutVersion = (versionIndex >=0) ?
                appName.substring(0, versionIndex) : appName;

        // Post the DB update to executor thread since this is a DB operation
        executor.execute(new Runnable() {
            @Override
            public void run() {
                log.dfmt("Updating table, app=%s, bytesSaved=%s", appName, cacheBytesSaved);

                // Only the app, date and cacheBytesSaved carry values here. Every other amount is
                // passed as zero.
                appLocalSavingsTable.addOrUpdateAppLocalSavingsEntry(
                        0, 0,
                        date, appNameWithoutVersion, cacheBytesSaved, 0);
            }
        });
    }

}
