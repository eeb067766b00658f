package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.SqlUtils;

import java.util.Date;

/**
 * Savings made on the device itself, e.g. by the local HTTP cache ("app_local_savings"). Same
 * columns as app_savings, in the same order, so the two can be read with one UNION ALL.
 */
public class AppLocalSavingsTable extends DatabaseTable {

    public static AppLocalSavingsTable create(Context context) {
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static AppLocalSavingsTable create(Context context, ExtendDatabaseWrapper database) {
        return new AppLocalSavingsTable(context, database);
    }

    private AppLocalSavingsTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "app_local_savings";
    }

    @Override
    public String[][] getTableFields() {
        return AppSavingsTable.TABLE_FIELDS;
    }

    /**
     * Adds the bytes to the row with the same trip, data plan, date and app, or inserts a new row
     * when there is none. Callers pass the start of the day as the date, so an app has one row per
     * day. Runs in one transaction, retried on SQLite errors.
     */
    public void addOrUpdateAppLocalSavingsEntry(final long tripId, final int dataPlanId, Date date,
                                                final String appName, final long bytesBefore, final long bytesAfter) {
        final String sqlDate = SqlUtils.toSqlDateString(date);
        final ContentValues values = AppSavingsTable.rowValues(tripId, dataPlanId, sqlDate, appName,
                bytesBefore, bytesAfter);

        DaggerInjector.graph().get(DbRetryUtil.class).retry(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    SQLiteStatement update = db.compileStatement("UPDATE " + getTableName()
                            + " SET bytes_before = bytes_before + ?, bytes_after = bytes_after + ?"
                            + " WHERE trip_id = ? AND data_plan_id = ? AND date = ? AND app_name = ?");
                    int numRowsUpdated;
                    try {
                        update.bindLong(1, bytesBefore);
                        update.bindLong(2, bytesAfter);
                        update.bindLong(3, tripId);
                        update.bindLong(4, dataPlanId);
                        update.bindString(5, sqlDate);
                        update.bindString(6, appName);
                        numRowsUpdated = update.executeUpdateDelete();
                    } finally {
                        update.close();
                    }
                    if (numRowsUpdated == 0) {
                        db.insertOrThrow(getTableName(), null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
}
