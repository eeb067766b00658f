package com.meltelio.android.common.storage;

import android.database.Cursor;

import java.util.List;

/**
 * A table whose rows are uploaded: the sync code reads the rows not yet synced, uploads them, then
 * flags them synced and may later delete them.
 */
public interface SyncableTableInterface {
    public String getTableName();
    public List<SyncableRow> getAllUnsynchedRows();
    public void markRowsSynced(List<SyncableRow> rows);
    public void removeSyncedRows();
    public SyncableRow cursorToRow(Cursor cursor);
}
