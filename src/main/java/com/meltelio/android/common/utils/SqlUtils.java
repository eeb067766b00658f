package com.meltelio.android.common.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * SQLite helpers. Dates are stored as text in SQLite's "yyyy-MM-dd HH:mm:ss" form, in the default
 * time zone, so they sort and compare as strings and STRFTIME can read them.
 */
public class SqlUtils {
    /**
     * Joda formatters are immutable, so one instance serves all threads. It is bound to no zone,
     * so it prints in the default zone as it is at the time of the call.
     */
    private static final DateTimeFormatter SQL_DATE_FORMAT =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Example: 2 March 2015, 13:05:09 gives "2015-03-02 13:05:09". Milliseconds are dropped.
     */
    public static String toSqlDateString(Date date) {
        return SQL_DATE_FORMAT.print(date.getTime());
    }

    /**
     * Same as {@link #toSqlDateString(Date)}. The instant is printed in the default zone, not in
     * the DateTime's own zone, so it compares correctly with the stored dates.
     */
    public static String toSqlDateString(DateTime dateTime) {
        return SQL_DATE_FORMAT.print(dateTime.getMillis());
    }

    /**
     * Builds "CREATE TABLE IF NOT EXISTS name (column type, ...)". Each field is a pair of column
     * name and type, e.g. {"id", "INTEGER PRIMARY KEY AUTOINCREMENT"}. The statement is harmless
     * when the table already exists, because tables are created again on every upgrade.
     */
    public static String buildCreateTableStatement(String tableName, String[][] fields) {
        StringBuilder statement = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName)
                .append(" (");
        for (int i = 0; i < fields.length; ++i) {
            if (i > 0) {
                statement.append(", ");
            }
            statement.append(fields[i][0]).append(' ').append(fields[i][1]);
        }
        return statement.append(')').toString();
    }
}
