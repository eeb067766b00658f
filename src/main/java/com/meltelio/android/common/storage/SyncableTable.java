/*
 * Reads, flags and deletes rows of one table through a synced column, so pending rows can be
 * gathered, marked once handled, and then purged. A row is pending while synced is 0.
 * markRowsSynced sets it to 1 by id, and only after that can removeSyncedRows delete it. Each
 * operation runs as a callback passed to the DbRetryUtil from the DaggerInjector graph. The three
 * public methods are synchronized on the table object. Subclasses supply the table name, the
 * columns (which must include id and synced) and the cursor-to-row mapping.
 */
package com.meltelio.android.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncableTable extends DatabaseTable implements SyncableTableInterface {

    /**
     * Nested here, this type hides DatabaseTable.RowNotUniqueException inside this class and its
     * subclasses.
     */
    public static class RowNotUniqueException extends IllegalArgumentException {}

    public SyncableTable(Context context, SQLiteOpenHelper database) {
        super(context, database);
    }

    @Override
    public synchronized List<SyncableRow> getAllUnsynchedRows() {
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
                    // With no matching rows the count check ends the loop at once, so an empty
                    // list is returned.
                    c.moveToFirst();
                    while ((c.getCount() > 0) && !c.isAfterLast()) {
                        SyncableRow row = cursorToRow(c);
                        rows.add(row);
                        c.moveToNext();
                    }
                } finally {
                    // The cursor is closed even if the query or cursorToRow throws.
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
                // Rows are matched only by id; their other values are not compared with what is
                // stored.
                String selection = "id in (" + getIdsString(rowsToMark) + ")";
                SQLiteDatabase db = getDatabase();
                int numRowsUpdated = db.update(getTableName(), values, selection, null);
                Logger.i("Marked " + numRowsUpdated + " rows as synced...");
            }
        });
    }

    /**
     * Joins the row ids with commas and no spaces, e.g. ids 3, 7, 9 give "3,7,9"; an empty list
     * gives an empty string.
     */
    protected String getIdsString(List<SyncableRow> rows) {
        String idsString = "";
        if (rows.size() != 0) {
            for (int i = 0; i < rows.size() - 1; ++i) {
                idsString += "" + rows.get(i).getId() + ",";
            }
            idsString += "" + rows.get(rows.size() - 1).getId();
        }
        return idsString;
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
     * Called with the cursor on the current row. Moving or closing it would skip rows or break the
     * loop in getAllUnsynchedRows.
     */
    @Override
    public abstract SyncableRow cursorToRow(Cursor c);

    protected static DbRetryUtil dbRetryUtil() {
        return DaggerInjector.graph().get(DbRetryUtil.class);
    }
}
