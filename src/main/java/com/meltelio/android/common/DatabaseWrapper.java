package com.meltelio.android.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database an app keeps its tables in. Each app subclasses it, lists its tables
 * and creates or upgrades them from onCreate and onUpgrade; tables reach the database through
 * getDatabase().
 */
public abstract class DatabaseWrapper extends SQLiteOpenHelper {

    /**
     * A table that the wrapper creates and upgrades together with the database.
     */
    public interface Table {
        /**
         * Creates the table if it does not exist yet.
         */
        void onCreate(SQLiteDatabase db);

        /**
         * Runs after onCreate whenever the database version goes up.
         */
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    protected DatabaseWrapper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Opens the database on first use, which can run the create or upgrade path.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
