package com.meltelio.android.onavoid.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.collect.ImmutableList;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.util.List;

public class SystemDatabase extends SQLiteOpenHelper {

    private static final LogInterface log = Logger.NORMAL_LOG;

    protected final Context context;

    private final List<DatabaseTable> tables;

    private static volatile SystemDatabase instance = null;
    private static final Object instanceLock = new Object();

    /**
     * Keeping the application context stops the singleton from holding the Activity or Service
     * that first asked for it.
     */
    public static SystemDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized(instanceLock) {
                if (instance == null) {
                    instance = new SystemDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SystemDatabase(Context context) {
        // Raising the version number makes existing installs go through onUpgrade on their next
        // open.
        super(context, "meltelio", null, 38);
        this.context = context;
        // Tables are created and upgraded in this order.
        tables = ImmutableList.of(
                AppSavingsTable.create(context, this),
                AppLocalSavingsTable.create(context, this),
                ExceptionTable.create(context, this),
                ExceptionStackTable.create(context, this),
                ErrorCounterTable.create(context, this),
                UiEventTable.create(context, this)
        );
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        log.i("Creating the DB");
        for (DatabaseTable table : tables) {
            table.onCreate(db);
        }
        log.i("done");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.ifmt("Upgrading the DB (%s ==> %s)", oldVersion, newVersion);
        // Create runs before each table's own upgrade hook, so onUpgrade can assume its table
        // exists.
        for (DatabaseTable table : tables) {
            table.onCreate(db);
            table.onUpgrade(db, oldVersion, newVersion);
        }
        log.i("done");
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
