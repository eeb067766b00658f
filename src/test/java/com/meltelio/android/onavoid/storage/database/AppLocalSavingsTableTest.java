/*
 * Checks that AppLocalSavingsTable merges savings sharing trip, data plan, day and app into one
 * row by adding their bytes, reading the raw app_local_savings table after five writes.
 */
package com.meltelio.android.onavoid.storage.database;

import android.content.Context;
import android.database.Cursor;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * The device's own savings keep one row per trip, data plan, day and app, to which later savings
 * are added.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLocalSavingsTableTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savingsForTheSameAppAndDayAddUpInOneRow() {
        AppLocalSavingsTable table = AppLocalSavingsTable.create(app);
        Date day = new DateTime(2015, 3, 2, 0, 0).toDate();
        Date nextDay = new DateTime(2015, 3, 3, 0, 0).toDate();
        // The first two calls share every key and merge into 150/15; the com.b, next-day and trip
        // 4 calls each differ in one key and get rows of their own.
        table.addOrUpdateAppLocalSavingsEntry(0, 0, day, "com.a", 100, 10);
        table.addOrUpdateAppLocalSavingsEntry(0, 0, day, "com.a", 50, 5);
        table.addOrUpdateAppLocalSavingsEntry(0, 0, day, "com.b", 7, 0);
        table.addOrUpdateAppLocalSavingsEntry(0, 0, nextDay, "com.a", 3, 0);
        table.addOrUpdateAppLocalSavingsEntry(4, 1, day, "com.a", 2, 0);

        // Reads through the shared database wrapper instead of the table class, so stored column
        // values are checked directly.
        Cursor rows = ExtendDatabaseWrapper.getInstance().getDatabase().rawQuery(
                "SELECT trip_id, data_plan_id, date, app_name, bytes_before, bytes_after FROM app_local_savings"
                        + " ORDER BY date, app_name, trip_id", null);
        // Rows follow the ORDER BY, by date, then app, then trip; dates come back as the stored
        // text.
        String[] expected = {
                "0,0,2015-03-02 00:00:00,com.a,150,15",
                "4,1,2015-03-02 00:00:00,com.a,2,0",
                "0,0,2015-03-02 00:00:00,com.b,7,0",
                "0,0,2015-03-03 00:00:00,com.a,3,0"};
        assertEquals(expected.length, rows.getCount());
        for (String row : expected) {
            rows.moveToNext();
            // Joins each row into one comma-separated string to compare with the expected line.
            assertEquals(row, rows.getLong(0) + "," + rows.getInt(1) + "," + rows.getString(2) + ","
                    + rows.getString(3) + "," + rows.getLong(4) + "," + rows.getLong(5));
        }
        rows.close();
    }
}
