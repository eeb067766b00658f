package com.meltelio.android.common.utils;

/**
 * Logger that discards everything. shouldLog reports false for any priority, and every message
 * method has an empty body, so format strings are never expanded. The class holds no state, so the
 * single shared INSTANCE serves all callers.
 */
public class AlwaysOffLog implements LogInterface {
    public static final LogInterface INSTANCE = new AlwaysOffLog();

    @Override
    public boolean shouldLog(int priority) {
        return false;
    }
    @Override
    public void d(String message) {}
    @Override
    public void i(String message) {}
    @Override
    public void w(String message, Throwable tr) {}
    @Override
    public void w(String message) {}
    @Override
    public void e(Throwable e) {}
    @Override
    public void e(Throwable tr, String message) {}
    @Override
    public void dfmt(String format, Object... args) {}
    @Override
    public void ifmt(String format, Object... args) {}
    @Override
    public void wfmt(String format, Object... args) {}
    @Override
    public void efmt(Throwable tr, String format, Object... args) {}
    @Override
    public void efmt(String format, Object... args) {}
}
