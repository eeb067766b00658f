package com.meltelio.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meltelio.android.common.storage.SyncableTable;
import com.meltelio.android.common.utils.DbUtils;
import com.meltelio.android.common.utils.Logger;

/**
 * A syncable table that lives in the app's shared database ({@link DatabaseWrapper}) next to the
 * app's other tables. The wrapper creates and upgrades it; subclasses give the table name, the
 * columns and how a row is read.
 */
public abstract class SyncableTableInSharedDatabase extends SyncableTable {

    /**
     * Set once ensureDateBasedSupport has run for this instance.
     */
    private volatile boolean dateBasedSupportEnsured = false;

    public SyncableTableInSharedDatabase(Context context, DatabaseWrapper databaseWrapper) {
        super(context, databaseWrapper);
    }

    /**
     * Inserts one row, retrying on SQLite errors. The first insert of each instance runs
     * ensureDateBasedSupport first.
     */
    public void addRow(final ContentValues values) {
        if (!dateBasedSupportEnsured) {
            ensureDateBasedSupport();
            dateBasedSupportEnsured = true;
        }
        dbRetryUtil().retry(new Runnable() {
            @Override
            public void run() {
                getDatabase().insertOrThrow(getTableName(), null, values);
            }
        });
    }

    /**
     * Makes sure the table has a "date" column, which syncing a limited number of days relies on;
     * a table created without one gets it added. Tables that need no such setup override this with
     * an empty body.
     */
    protected void ensureDateBasedSupport() {
        dbRetryUtil().retry(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();
                if (!DbUtils.fieldExists(db, getTableName(), "date")) {
                    Logger.ifmt("Adding column 'date' to '%s'", getTableName());
                    db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN date DATETIME");
                }
            }
        });
    }
}
