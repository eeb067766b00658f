package com.meltelio.android.common.storage;

import android.database.Cursor;

import com.meltelio.marauder.MarauderEvent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One row of a {@link SyncableTable}, read from the cursor's current position. A row leaves the
 * device either in the legacy form (binary or CSV, see {@link #getSerializationType()}) or as an
 * event for Marauder; subclasses override the forms their table is synced in.
 */
public abstract class SyncableRow {

    /**
     * The body format the legacy table sync uses for a batch of rows.
     */
    public enum SerializationType {
        /** Each row gives its columns through getFieldsForWebApi. */
        CSV,
        /** Each row writes itself through serialize. */
        LEGACY_BINARY
    }

    private final long id;

    /**
     * Reads the "id" column; subclasses read their own columns from the same position.
     */
    public SyncableRow(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
    }

    public long getId() {
        return id;
    }

    /**
     * Writes the row in the legacy binary format.
     */
    public abstract void serialize(DataOutputStream stream) throws IOException;

    /**
     * LEGACY_BINARY unless a subclass says otherwise.
     */
    public SerializationType getSerializationType() {
        return SerializationType.LEGACY_BINARY;
    }

    /**
     * The row's columns for a CSV upload to the web API: the pid and the table name when given (a
     * null leaves each out, as when the request already names them), then the fields of
     * {@link #getCsvFieldsForMarauder()}.
     */
    public String[] getFieldsForWebApi(String pid, String tableName) {
        String[] fields = getCsvFieldsForMarauder();
        int prefixLength = (pid != null ? 1 : 0) + (tableName != null ? 1 : 0);
        String[] result = new String[prefixLength + fields.length];
        int i = 0;
        if (pid != null) {
            result[i++] = pid;
        }
        if (tableName != null) {
            result[i++] = tableName;
        }
        System.arraycopy(fields, 0, result, i, fields.length);
        return result;
    }

    /**
     * The row as one CSV line for Marauder. Rows that are only synced in the legacy binary format
     * have none.
     *
     * @throws UnsupportedOperationException unless a subclass overrides it
     */
    public String[] getCsvFieldsForMarauder() {
        throw new UnsupportedOperationException(getClass().getName() + " has no CSV form");
    }

    /**
     * The row as a Marauder event. Rows that are only synced in the legacy binary format have
     * none.
     *
     * @throws UnsupportedOperationException unless a subclass overrides it
     */
    public MarauderEvent getMarauderEvent() {
        throw new UnsupportedOperationException(getClass().getName() + " has no Marauder event");
    }
}
