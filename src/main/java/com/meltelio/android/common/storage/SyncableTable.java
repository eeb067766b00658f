package com.meltelio.android.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with an integer "id" and a "synced" flag (0 or 1) in every row. Subclasses say where
 * the table lives and how a row is read; reading unsynced rows, flagging them synced and removing
 * synced rows are done here, each retried on SQLite errors.
 */
public abstract class SyncableTable implements SyncableTableInterface {

    /**
     * The database holding the table. Called on every access, so it may open the database.
     */
    protected abstract SQLiteDatabase getDatabase();

    @Override
    public abstract String getTableName();

    /**
     * Called with the cursor on the current row. Moving or closing it would skip rows or break the
     * loop in getAllUnsynchedRows.
     */
    @Override
    public abstract SyncableRow cursorToRow(Cursor c);

    @Override
    public synchronized List<SyncableRow> getAllUnsynchedRows() {
        // Each attempt builds a fresh list and cursor, so a failed attempt leaves no partial rows
        // behind. The cursor is closed on every attempt, whether it succeeds or fails.
        return dbRetryUtil().retry(new DbRetryUtil.Callable<List<SyncableRow>>() {
            @Override
            public List<SyncableRow> call() {
                Cursor c = null;
                List<SyncableRow> rows;
                try {
                    rows = new ArrayList<SyncableRow>();
                    SQLiteDatabase db = getDatabase();
                    c = db.query(getTableName(),
                            null,
                            "synced=0",
                            null,
                            null, null, null);
                    // An empty result gives an empty list, not null. cursorToRow reads whatever
                    // row the cursor is on, so the cursor advances only here.
                    while (c.moveToNext()) {
                        rows.add(cursorToRow(c));
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public synchronized void markRowsSynced(final List<SyncableRow> rowsToMark) {
        dbRetryUtil().retry(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("synced", 1);
                String selection = "id in (" + getIdsString(rowsToMark) + ")";
                SQLiteDatabase db = getDatabase();
                int numRowsUpdated = db.update(getTableName(), values, selection, null);
                Logger.i("Marked " + numRowsUpdated + " rows as synced...");
            }
        });
    }

    @Override
    public synchronized void removeSyncedRows() {
        dbRetryUtil().retry(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();
                int numRowsRemoved = db.delete(getTableName(), "synced=1", null);
                Logger.i("Removed " + numRowsRemoved + " synced rows...");
            }
        });
    }

    /**
     * Joins row ids with commas and no spaces, e.g. ids 3, 7, 9 give "3,7,9". An empty list gives
     * "". The ids are numbers read from the table, so they can stand in the SQL text.
     */
    private static String getIdsString(List<SyncableRow> rows) {
        StringBuilder idsString = new StringBuilder();
        for (SyncableRow row : rows) {
            if (idsString.length() > 0) {
                idsString.append(',');
            }
            idsString.append(row.getId());
        }
        return idsString.toString();
    }

    protected static DbRetryUtil dbRetryUtil() {
        return DaggerInjector.graph().get(DbRetryUtil.class);
    }
}
