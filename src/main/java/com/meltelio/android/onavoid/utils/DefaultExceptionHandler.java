package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.os.Process;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.database.ExceptionStackTable;
import com.meltelio.android.onavoid.storage.database.ExceptionTable;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Configures ExceptionLogger statically, so the handler must be constructed before it is
     * installed.
     */
    public DefaultExceptionHandler(Context context) {
        ExceptionLogger.configure(
                ExceptionTable.create(context),
                ExceptionStackTable.create(context));
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // A Throwable that is not an Exception is wrapped so it can still be logged. Any
            // failure in here is swallowed, so the handler itself never throws.
            Exception e = throwable instanceof Exception
                    ? (Exception)throwable : new Exception(throwable);
            Logger.w("Caught uncaught " + e);
            ExceptionLogger.logException(e);
        } catch (Exception ex) {
            // no op
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
