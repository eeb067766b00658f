/*
 * Robolectric tests that configure the two loggers with tables bound to the test application, log
 * one event through each logger, and read the rows back from the shared database. Before and after
 * every test, the loggers' static table fields are reset by reflection. That way no test writes
 * through a table left over from an earlier test's application. The exception test reads its rows
 * at once, while the UI-event test polls, because that row is written off the calling thread.
 */
package com.meltelio.android.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meltelio.android.onavoid.storage.database.ExceptionStackTable;
import com.meltelio.android.onavoid.storage.database.ExceptionTable;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.database.UiEventTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ExceptionLogger and UiEventLogger, configured with the app's tables as LauncherActivity and
 * BackgroundService configure them, write their rows into the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionAndUiEventLoggerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The loggers keep their tables in static fields, which outlive the application (and the
     * database) Robolectric makes for each test; a new process starts with none.
     */
    @Before
    @After
    public void startAsANewProcess() throws Exception {
        clear(ExceptionLogger.class, "staticExceptionTable");
        clear(ExceptionLogger.class, "staticExceptionStackTable");
        clear(UiEventLogger.class, "uiEventTable");
    }

    /**
     * Nulls a static field found by name. getDeclaredField throws NoSuchFieldException if the
     * field is renamed, so setup fails loudly instead of skipping the reset.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Every query goes through the ExtendDatabaseWrapper singleton's database, which is where the
     * configured tables write.
     */
    private static SQLiteDatabase db() {
        return ExtendDatabaseWrapper.getInstance().getDatabase();
    }

    @Test
    public void exceptionLoggerWritesTheExceptionAndItsStack() {
        ExceptionLogger.configure(ExceptionTable.create(app), ExceptionStackTable.create(app));
        IllegalStateException exception = new IllegalStateException("disk full");
        // The prefix is prepended to the exception message, so "sync: " and "disk full" give the
        // stored message "sync: disk full".
        ExceptionLogger.logException(exception, "sync: ");

        Cursor row = db().rawQuery("SELECT time, name, message, synced FROM exceptions", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        long time = row.getLong(0);
        assertEquals(IllegalStateException.class.getName(), row.getString(1));
        assertEquals("sync: disk full", row.getString(2));
        // A freshly logged row has synced set to 0.
        assertEquals(0, row.getInt(3));
        row.close();

        StackTraceElement[] frames = exception.getStackTrace();
        // Ordering by depth puts depth 0 first, which must be the innermost frame, this test
        // method, to match frames[0].
        Cursor stack = db().rawQuery("SELECT depth, class_name, method_name, line, time FROM exception_stacks ORDER BY depth", null);
        assertEquals(frames.length, stack.getCount());
        stack.moveToFirst();
        assertEquals(0, stack.getInt(0));
        assertEquals(getClass().getName(), stack.getString(1));
        assertEquals("exceptionLoggerWritesTheExceptionAndItsStack", stack.getString(2));
        assertEquals(frames[0].getLineNumber(), stack.getInt(3));
        // Each stack row carries the same time as its exception row.
        assertEquals(time, stack.getLong(4));
        stack.close();

        // The table sync finds both.
        assertEquals(1, ExceptionTable.create(app).getAllUnsynchedRows().size());
        // Every frame is stored as its own unsynced row, so the count equals the stack length.
        assertEquals(frames.length, ExceptionStackTable.create(app).getAllUnsynchedRows().size());
    }

    @Test
    public void uiEventLoggerWritesItsRow() throws Exception {
        UiEventLogger.configureTable(UiEventTable.create(app));
        // The params are "share" and null, and the stored params column is "share,".
        UiEventLogger.trackUi(UiEventLogger.UiElement.SETTINGS_SCREEN, UiEventLogger.UiEvent.TAPPED_BUTTON, "share", null);

        // The row is written on the logger's executor.
        for (int i = 0; i < 200 && DatabaseUtils.queryNumEntries(db(), "ui_events") == 0; i++) {
            Thread.sleep(10);
        }
        Cursor row = db().rawQuery("SELECT element, event, params FROM ui_events", null);
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals("SETTINGS_SCREEN", row.getString(0));
        assertEquals("TAPPED_BUTTON", row.getString(1));
        assertEquals("share,", row.getString(2));
        row.close();
    }
}
