/*
 * Declares what an exception stack-frame table offers: its columns and name, adding all entries of
 * one exception, turning rows into SyncableRows and marking rows synced.
 */
package com.meltelio.android.common.storage;

import android.database.Cursor;

import java.util.Date;
import java.util.List;

public interface ExceptionStackTableInterface {
    public String[][] getTableFields();
    public String getTableName();
    public void addExceptionEntries(Date time, Exception exception);
    public SyncableRow cursorToRow(Cursor cursor);
    public void markRowsSynced(List<SyncableRow> rows);
}
