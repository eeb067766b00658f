package com.meltelio.android.onavoid.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.DatabaseWrapper;
import com.meltelio.android.common.storage.AnalyticsTable;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's one SQLite database ("meltelio"). It creates and upgrades every table: the savings,
 * exception, error-counter and UI-event tables, and the shared analytics table.
 */
@Singleton
public class ExtendDatabaseWrapper extends DatabaseWrapper {

    private static final LogInterface log = Logger.NORMAL_LOG;

    /**
     * Raising the version number makes existing installs go through onUpgrade on their next open.
     * 40 adds the analytics table; EventBaseTable upgrades databases from below 40.
     */
    private static final int DATABASE_VERSION = 40;

    protected final Context context;

    private final List<DatabaseWrapper.Table> tables;

    /**
     * The graph's single instance.
     */
    public static ExtendDatabaseWrapper getInstance() {
        return DaggerInjector.graph().get(ExtendDatabaseWrapper.class);
    }

    /**
     * Keeping the application context stops the singleton from holding the Activity or Service
     * that first asked for it.
     */
    @Inject
    public ExtendDatabaseWrapper(Context context) {
        super(context.getApplicationContext(), "meltelio", DATABASE_VERSION);
        this.context = context.getApplicationContext();
        // Tables are created and upgraded in this order. The analytics instance here only serves
        // to create and upgrade its table; rows go through the one the graph provides.
        tables = ImmutableList.<DatabaseWrapper.Table>of(
                AppSavingsTable.create(this.context, this),
                AppLocalSavingsTable.create(this.context, this),
                ExceptionTable.create(this.context, this),
                ExceptionStackTable.create(this.context, this),
                ErrorCounterTable.create(this.context, this),
                UiEventTable.create(this.context, this),
                new AnalyticsTable(this.context, this, new Gson())
        );
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        log.i("Creating the DB");
        for (DatabaseWrapper.Table table : tables) {
            table.onCreate(db);
        }
        log.i("done");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.ifmt("Upgrading the DB (%s ==> %s)", oldVersion, newVersion);
        // Create runs before each table's own upgrade hook, so onUpgrade can assume its table
        // exists.
        for (DatabaseWrapper.Table table : tables) {
            table.onCreate(db);
            table.onUpgrade(db, oldVersion, newVersion);
        }
        log.i("done");
    }
}
