package com.meltelio.android.onavoid.utils;

import android.content.Context;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.database.ExceptionStackTable;
import com.meltelio.android.onavoid.storage.database.ExceptionTable;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Configures ExceptionLogger statically, so the handler must be constructed before it is
     * installed.
     */
    public DefaultExceptionHandler(Context context) {
        ExceptionLogger.configure(
                ExceptionTable.create(context),
                ExceptionStackTable.create(context));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // A Throwable that is not an Exception makes this cast throw. Like any failure in
            // here, that is swallowed, so the handler itself never throws.
            Exception e = (Exception)throwable;
            Logger.w("Caught uncaught " + e);
            ExceptionLogger.logException(e);
        } catch (Exception ex) {
            // no op
        }
    }
}
