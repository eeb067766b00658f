/*
 * Gives a table a create step driven by the subclass's name and field definitions, plus a writable
 * handle for queries. onCreate logs and then runs the statement SqlUtils builds from getTableName
 * and getTableFields, so both must be valid when the helper first creates the database.
 */
package com.meltelio.android.onavoid.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltelio.android.common.DatabaseWrapper;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SqlUtils;

/**
 * Base for one table in the shared database that is not synced; each subclass supplies the table
 * name and column definitions. The database's helper creates and upgrades it.
 */
public abstract class DatabaseTable implements DatabaseWrapper.Table {

    public static class RowNotUniqueException extends IllegalArgumentException {}

    /**
     * Kept for subclasses; this class only stores it.
     */
    protected final Context context;

    private static final LogInterface log = Logger.NORMAL_LOG;

    private final SQLiteOpenHelper sqliteOpenHelper;

    public DatabaseTable(Context context, SQLiteOpenHelper sqliteOpenHelper) {
        this.context = context;
        this.sqliteOpenHelper = sqliteOpenHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.ifmt("Creating table '%s'", getTableName());
        db.execSQL(SqlUtils.buildCreateTableStatement(getTableName(), getTableFields()));
    }

    /**
     * Does nothing, so on a version change the table stays as created unless a subclass overrides
     * this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Asks the helper on every call rather than caching the handle.
     */
    protected SQLiteDatabase getDatabase() {
        return sqliteOpenHelper.getWritableDatabase();
    }

    public abstract String getTableName();

    public abstract String[][] getTableFields();

}
