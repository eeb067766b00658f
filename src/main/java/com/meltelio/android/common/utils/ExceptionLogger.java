/*
 * Records exceptions to the log and, once configured, to two storage tables: one summary row with
 * the details, and stack entries under the same timestamp. Both tables are held statically and are
 * set by the first configure call.
 */
package com.meltelio.android.common.utils;

import com.meltelio.android.common.storage.ExceptionStackTableInterface;
import com.meltelio.android.common.storage.ExceptionTableInterface;

import java.util.Date;

@Deprecated
public class ExceptionLogger {
    private static ExceptionTableInterface staticExceptionTable = null;
    private static ExceptionStackTableInterface staticExceptionStackTable = null;

    public static void configure(ExceptionTableInterface exceptionTable, ExceptionStackTableInterface exceptionStackTable) {
        // Only the first configuration takes effect; later calls keep the existing tables and only
        // log the duplicate.
        if (staticExceptionTable == null) {
            staticExceptionTable = exceptionTable;
            staticExceptionStackTable = exceptionStackTable;
        } else {
            Logger.i("Double initialization encountered...");
        }
    }

    public static void logException(Exception e) {
        logException(e, "");
    }

    public static void logException(Exception e, String details) {
        try {
            Logger.ifmt("Got exception: %s (%s)", e, details);
            Logger.e(e);
            // Only the exception table is checked because configure assigns both tables together.
            if (staticExceptionTable != null) {
                // Both writes share one Date, so the summary row and its stack entries carry the
                // same timestamp.
                Date now = new Date();
                staticExceptionTable.addExceptionEntry(now, e, details);
                staticExceptionStackTable.addExceptionEntries(now, e);
            } else {
                Logger.w("Table wasn't initialized!");
            }
        } catch (Exception ne) {
            Logger.e(ne);
        }
    }
}
