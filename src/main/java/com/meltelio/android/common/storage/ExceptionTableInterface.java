/*
 * Declares what an exception table offers: its columns and name, adding an entry with or without a
 * prefix, reading rows as SyncableRows and marking rows synced.
 */
package com.meltelio.android.common.storage;

import android.database.Cursor;

import java.util.Date;
import java.util.List;

public interface ExceptionTableInterface {
    public String[][] getTableFields();
    public String getTableName();
    public void addExceptionEntry(Date time, Exception e);
    public void addExceptionEntry(Date time, Exception e, String prefix);
    public SyncableRow cursorToRow(Cursor cursor);
    public void markRowsSynced(List<SyncableRow> rows);
}
