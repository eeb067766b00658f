package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SqlUtils;

import java.util.Date;

/**
 * Bytes each app used before and after compression, one row per entry ("app_savings"). The date
 * is stored as SqlUtils text, so it compares as a string and STRFTIME can read it; data_plan_id is
 * 0 for domestic and 1 for roaming. SavingStatsRetriever reads this table together with
 * app_local_savings.
 */
public class AppSavingsTable extends DatabaseTable {

    /**
     * Shared with app_local_savings: the two tables are read with SELECT * ... UNION ALL, so their
     * columns must match in number and order.
     */
    static final String[][] TABLE_FIELDS = {
            { "trip_id", "INTEGER" },
            { "data_plan_id", "INTEGER" },
            { "date", "DATETIME" },
            { "app_name", "TEXT" },
            { "bytes_before", "INTEGER" },
            { "bytes_after", "INTEGER" }
    };

    public static AppSavingsTable create(Context context) {
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static AppSavingsTable create(Context context, ExtendDatabaseWrapper database) {
        return new AppSavingsTable(context, database);
    }

    private AppSavingsTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "app_savings";
    }

    @Override
    public String[][] getTableFields() {
        return TABLE_FIELDS;
    }

    /**
     * Adds one row, retrying on SQLite errors.
     */
    public void addAppSavingsEntry(long tripId, int dataPlanId, Date date, String appName,
                                   long bytesBefore, long bytesAfter) {
        final ContentValues values = rowValues(tripId, dataPlanId, SqlUtils.toSqlDateString(date), appName,
                bytesBefore, bytesAfter);
        DaggerInjector.graph().get(DbRetryUtil.class).retry(new Runnable() {
            @Override
            public void run() {
                getDatabase().insertOrThrow(getTableName(), null, values);
            }
        });
    }

    /**
     * One row of app_savings or app_local_savings (same columns), logged as it is made.
     */
    static ContentValues rowValues(long tripId, int dataPlanId, String sqlDate, String appName,
                                   long bytesBefore, long bytesAfter) {
        Logger.dfmt("tripId=%s, dataPlanId=%s, date=%s, app=%s, before=%s, after=%s",
                tripId, dataPlanId, sqlDate, appName, bytesBefore, bytesAfter);
        ContentValues values = new ContentValues();
        values.put("trip_id", tripId);
        values.put("data_plan_id", dataPlanId);
        values.put("date", sqlDate);
        values.put("app_name", appName);
        values.put("bytes_before", bytesBefore);
        values.put("bytes_after", bytesAfter);
        return values;
    }
}
