package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.meltelio.android.common.SyncableTableInSharedDatabase;
import com.meltelio.android.common.storage.ExceptionRow;
import com.meltelio.android.common.storage.ExceptionTableInterface;
import com.meltelio.android.common.storage.SyncableRow;

import java.util.Date;

/**
 * Exceptions caught by ExceptionLogger, one row each ("exceptions"): the time in epoch
 * milliseconds, the exception's class name and its message.
 */
public class ExceptionTable extends SyncableTableInSharedDatabase implements ExceptionTableInterface {

    private static final String[][] TABLE_FIELDS = {
            { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
            { "synced", "INTEGER" },
            { "time", "INTEGER" },
            { "name", "TEXT" },
            { "message", "TEXT" }
    };

    public static ExceptionTable create(Context context) {
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static ExceptionTable create(Context context, ExtendDatabaseWrapper database) {
        return new ExceptionTable(context, database);
    }

    private ExceptionTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "exceptions";
    }

    @Override
    public String[][] getTableFields() {
        return TABLE_FIELDS;
    }

    @Override
    public void addExceptionEntry(Date time, Exception e) {
        addExceptionEntry(time, e, "");
    }

    /**
     * The stored message is the prefix followed by the exception's message; a null for either
     * counts as empty.
     */
    @Override
    public void addExceptionEntry(Date time, Exception e, String prefix) {
        ContentValues values = new ContentValues();
        // New rows always start unsynced.
        values.put("synced", 0);
        values.put("time", time.getTime());
        values.put("name", e.getClass().getName());
        values.put("message", Strings.nullToEmpty(prefix) + Strings.nullToEmpty(e.getMessage()));
        addRow(values);
    }

    @Override
    public SyncableRow cursorToRow(Cursor cursor) {
        return new ExceptionRow(cursor);
    }

    /**
     * Rows carry their time in "time"; this table needs no date-based setup.
     */
    @Override
    protected void ensureDateBasedSupport() {}
}
