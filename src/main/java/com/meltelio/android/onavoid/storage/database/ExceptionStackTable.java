package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.meltelio.android.common.SyncableTableInSharedDatabase;
import com.meltelio.android.common.storage.ExceptionStackRow;
import com.meltelio.android.common.storage.ExceptionStackTableInterface;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.common.utils.DbUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stack frames of exceptions caught by ExceptionLogger ("exception_stacks"), one row per
 * frame, with the same time as the exception's row in ExceptionTable.
 */
public class ExceptionStackTable extends SyncableTableInSharedDatabase implements ExceptionStackTableInterface {

    private static final String[][] TABLE_FIELDS = {
            { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
            { "synced", "INTEGER" },
            { "time", "INTEGER" },
            { "depth", "INTEGER" },
            { "class_name", "TEXT" },
            { "method_name", "TEXT" },
            { "file_name", "TEXT" },
            { "line", "INTEGER" }
    };

    public static ExceptionStackTable create(Context context) {
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static ExceptionStackTable create(Context context, ExtendDatabaseWrapper database) {
        return new ExceptionStackTable(context, database);
    }

    private ExceptionStackTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "exception_stacks";
    }

    @Override
    public String[][] getTableFields() {
        return TABLE_FIELDS;
    }

    /**
     * One row per frame of the exception's own stack trace, depth 0 being the top frame. All rows
     * go in together in one transaction. A frame without a file name is stored with "", since
     * ExceptionStackRow writes its length.
     */
    @Override
    public void addExceptionEntries(Date time, Exception exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        List<ContentValues> rows = new ArrayList<ContentValues>(stackTrace.length);
        for (int depth = 0; depth < stackTrace.length; depth++) {
            StackTraceElement element = stackTrace[depth];
            ContentValues values = new ContentValues();
            // New rows always start unsynced.
            values.put("synced", 0);
            values.put("time", time.getTime());
            values.put("depth", depth);
            values.put("class_name", element.getClassName());
            values.put("method_name", element.getMethodName());
            values.put("file_name", Strings.nullToEmpty(element.getFileName()));
            values.put("line", element.getLineNumber());
            rows.add(values);
        }
        DbUtils.addManyEntries(getDatabase(), rows, dbRetryUtil(), getTableName());
    }

    @Override
    public SyncableRow cursorToRow(Cursor cursor) {
        return new ExceptionStackRow(cursor);
    }
}
