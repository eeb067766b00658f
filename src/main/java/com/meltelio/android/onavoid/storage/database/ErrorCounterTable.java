/*
 * Stores VPN error counters as rows and turns them back into upload payloads. addErrorCounterEntry
 * builds one row's columns and passes them to addRow, and cursorToRow wraps each cursor row in a
 * Row. Each Row can then be rendered three ways: as CSV fields, as a MarauderEvent, or as a binary
 * record written to a DataOutputStream. The time is kept twice, as SqlUtils text in "date" and as
 * milliseconds in "timestamp_ms", and Row reads only the millisecond column.
 */
package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.meltelio.android.common.SyncableTableInSharedDatabase;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.marauder.MarauderEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts of VPN errors collected by ErrorCollectorThread ("error_counters"): per error type (the
 * ErrorStorage.ErrorType ordinal) and errno, how many occurred, with one sample stack trace. The
 * table sync uploads it as "error_counter" events.
 */
public class ErrorCounterTable extends SyncableTableInSharedDatabase {

    /**
     * Row looks these columns up by name, so renaming one here also means changing the matching
     * getColumnIndexOrThrow call.
     */
    private static final String[][] TABLE_FIELDS = {
            { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
            { "synced", "INTEGER" },
            { "date", "DATETIME" },
            { "timestamp_ms", "INTEGER" },
            { "type", "INTEGER" },
            { "errno", "INTEGER" },
            { "count", "INTEGER" },
            { "sample", "TEXT" }
    };

    /**
     * Uses the shared ExtendDatabaseWrapper instance; the two-argument form lets a caller supply
     * another wrapper.
     */
    public static ErrorCounterTable create(Context context) {
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static ErrorCounterTable create(Context context, ExtendDatabaseWrapper database) {
        return new ErrorCounterTable(context, database);
    }

    private ErrorCounterTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "error_counters";
    }

    @Override
    public String[][] getTableFields() {
        return TABLE_FIELDS;
    }

    /**
     * Adds one unsynced row. The sample may be null.
     */
    public void addErrorCounterEntry(int type, int errno, int count, Date date, String sample) {
        // The date must not be null, because its getTime value fills timestamp_ms.
        Logger.dfmt("type=%d, errno=%d, count=%d, date=%s", type, errno, count, date);
        ContentValues values = new ContentValues();
        // New rows always start unsynced.
        values.put("synced", 0);
        values.put("date", SqlUtils.toSqlDateString(date));
        values.put("timestamp_ms", date.getTime());
        values.put("type", type);
        values.put("errno", errno);
        values.put("count", count);
        values.put("sample", sample);
        addRow(values);
    }

    @Override
    public SyncableRow cursorToRow(Cursor cursor) {
        return new Row(cursor);
    }

    /**
     * One error counter. A null sample is read as "".
     */
    public static class Row extends SyncableRow {
        public final long timestamp;
        public final int type;
        public final int errno;
        public final int count;
        public final String sample;

        public Row(Cursor cursor) {
            super(cursor);
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column,
            // so the query must select all five of these columns.
            timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_ms"));
            type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            errno = cursor.getInt(cursor.getColumnIndexOrThrow("errno"));
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            sample = Strings.nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow("sample")));
        }

        @Override
        public String[] getCsvFieldsForMarauder() {
            // The CSV order is millisecond timestamp, type, errno, count, then sample, which may
            // be "" but is never null.
            return new String[]{
                    Long.toString(timestamp),
                    Integer.toString(type),
                    Integer.toString(errno),
                    Integer.toString(count),
                    sample
            };
        }

        @Override
        public MarauderEvent getMarauderEvent() {
            Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("type", type);
            extra.put("errno", errno);
            extra.put("count", count);
            extra.put("sample", sample);
            // The event carries the timestamp in milliseconds, unlike serialize, which writes
            // whole seconds.
            return new MarauderEvent("error_counter", timestamp, extra);
        }

        /**
         * Seconds as an int, then type, errno and count, then the sample preceded by its length.
         */
        @Override
        public void serialize(DataOutputStream output) throws IOException {
            // Integer division truncates toward zero, so for example 12,999 ms becomes 12 seconds
            // before the cast to int.
            output.writeInt((int) (timestamp / 1000L));
            output.writeInt(type);
            output.writeInt(errno);
            output.writeInt(count);
            // writeBytes writes one byte per char, so the prefix is the char count.
            output.writeInt(sample.length());
            // DataOutputStream.writeBytes keeps only the low eight bits of each char, so the
            // record takes exactly four bytes plus sample.length() bytes after the count.
            output.writeBytes(sample);
        }
    }
}
