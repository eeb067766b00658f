/*
 * Keeps UI events as rows of the "ui_events" table in the shared database. A create factory hands
 * the table its database wrapper, and each tracked event becomes one insert of four text columns,
 * run through the retry helper from the object graph. The column list comes from TABLE_FIELDS and
 * the table name from getTableName, both read by the base table.
 */
package com.meltelio.android.onavoid.storage.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Joiner;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DbRetryUtil;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.android.common.utils.UiEventLogger;

import java.util.Date;

/**
 * UI events recorded by UiEventLogger ("ui_events"): when, which element, what happened, and the
 * extra parameters joined with commas.
 */
public class UiEventTable extends DatabaseTable implements UiEventLogger.UiEventTracker {

    private static final String[][] TABLE_FIELDS = {
            { "date", "DATETIME" },
            { "element", "TEXT" },
            { "event", "TEXT" },
            { "params", "TEXT" }
    };

    /**
     * Joiner throws on a null part unless useForNull is set, so a null parameter becomes an empty
     * field instead; for example ("a", null, "b") is stored as "a,,b", and no parameters at all
     * give "".
     */
    private static final Joiner PARAMS_JOINER = Joiner.on(',').useForNull("");

    public static UiEventTable create(Context context) {
        // Without a wrapper passed in, the table uses the graph's single database wrapper.
        return create(context, ExtendDatabaseWrapper.getInstance());
    }

    public static UiEventTable create(Context context, ExtendDatabaseWrapper database) {
        return new UiEventTable(context, database);
    }

    private UiEventTable(Context context, ExtendDatabaseWrapper database) {
        super(context, database);
    }

    @Override
    public String getTableName() {
        return "ui_events";
    }

    @Override
    public String[][] getTableFields() {
        return TABLE_FIELDS;
    }

    /**
     * Adds one row, retrying on SQLite errors. Element and event are stored by name; null
     * parameters are stored as empty.
     */
    @Override
    public void addUiTrackingEntry(Date date, UiEventLogger.UiElement element,
                                   UiEventLogger.UiEvent event, String... params) {
        final ContentValues values = new ContentValues();
        values.put("date", SqlUtils.toSqlDateString(date));
        values.put("element", element.name());
        values.put("event", event.name());
        values.put("params", PARAMS_JOINER.join(params));
        // The insert sits in a Runnable so the helper can run it again; insertOrThrow throws on a
        // failed insert instead of returning -1, so the failure reaches the helper as an
        // exception, and values is final so the anonymous class can capture it.
        DaggerInjector.graph().get(DbRetryUtil.class).retry(new Runnable() {
            @Override
            public void run() {
                getDatabase().insertOrThrow(getTableName(), null, values);
            }
        });
    }
}
