package com.meltelio.android.common.utils;

/**
 * A log sink. BaseLog and its subclasses write to logcat and the log file; AlwaysOffLog drops
 * everything.
 */
public interface LogInterface {
    boolean shouldLog(int priority);

    void d(String message);

    void dfmt(String format, Object... args);

    void i(String message);

    void ifmt(String format, Object... args);

    void w(String message, Throwable tr);

    void w(String message);

    void wfmt(String format, Object... args);

    void e(Throwable e);

    void e(Throwable tr, String message);

    void efmt(Throwable tr, String format, Object... args);

    void efmt(String format, Object... args);
}
