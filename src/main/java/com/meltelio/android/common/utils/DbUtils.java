/*
 * Provides two SQLite helpers. One checks whether a table has a named column by reading the
 * columns of a one-row query. The other inserts a batch of rows inside a single transaction, which
 * DbRetryUtil runs again from the start on SQLiteException.
 */
package com.meltelio.android.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {
    public static boolean fieldExists(SQLiteDatabase db, String table, String fieldName) {
        // Column names come from the cursor's metadata, so the check also works when the table has
        // no rows.
        Cursor c = db.rawQuery(String.format("SELECT * FROM %s LIMIT 1", table), null);
        try {
            return c.getColumnIndex(fieldName) >= 0;
        }
        finally {
            c.close();
        }
    }

    public static void addManyEntries(final SQLiteDatabase db, final Iterable<ContentValues> contentValues,
                                      DbRetryUtil dbRetryUtil, final String tableName) {
        dbRetryUtil.retry(new Runnable() {
            public void run() {
                try {
                    // Each retry begins a new transaction. If any insert throws, endTransaction
                    // runs without setTransactionSuccessful and rolls back, so the whole batch is
                    // tried again and the Iterable must be iterable more than once.
                    db.beginTransaction();
                    for (ContentValues content : contentValues) {
                        db.insertOrThrow(tableName, null, content);
                    }
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
            }
        });    }
}
