/*
 * Picks its sinks once, at class load, from the SHOULD_LOG constant; setting it to false swaps all
 * three for AlwaysOffLog, so calls stay in place but write nothing.
 */
package com.meltelio.android.common.utils;

import android.util.Log;

/**
 * Static logging facade. Every call goes to NORMAL_LOG; WARNINGS_LOG and INFO_LOG serve the
 * chatty proxy classes, which only want their warnings or information lines.
 */
public class Logger {
    public static final boolean SHOULD_LOG = true;
    /**
     * Tied to SHOULD_LOG, so debug logging cannot be on while all logging is off.
     */
    public static final boolean SHOULD_LOG_DEBUG = SHOULD_LOG;
    public static final boolean SHOULD_DUMP_NETWORK_LOGS = false;

    public static final LogInterface NORMAL_LOG = SHOULD_LOG ? AlwaysOnLog.INSTANCE : AlwaysOffLog.INSTANCE;
    public static final LogInterface WARNINGS_LOG = SHOULD_LOG ? new ThresholdLog(Log.WARN) : AlwaysOffLog.INSTANCE;
    public static final LogInterface INFO_LOG = SHOULD_LOG ? new ThresholdLog(Log.INFO) : AlwaysOffLog.INSTANCE;

    public static void d(String message) {
        NORMAL_LOG.d(message);
    }

    public static void dfmt(String format, Object... args) {
        NORMAL_LOG.dfmt(format, args);
    }

    public static void i(String message) {
        NORMAL_LOG.i(message);
    }

    public static void ifmt(String format, Object... args) {
        NORMAL_LOG.ifmt(format, args);
    }

    public static void w(String message) {
        NORMAL_LOG.w(message);
    }

    public static void w(String message, Throwable tr) {
        NORMAL_LOG.w(message, tr);
    }

    public static void wfmt(String format, Object... args) {
        NORMAL_LOG.wfmt(format, args);
    }

    public static void e(Throwable e) {
        NORMAL_LOG.e(e);
    }

    /**
     * In the e and efmt overloads the throwable comes first, unlike the w overload, where the
     * message comes first.
     */
    public static void e(Throwable tr, String message) {
        NORMAL_LOG.e(tr, message);
    }

    /**
     * A call whose first argument is a Throwable resolves to the efmt below rather than this one.
     */
    public static void efmt(String format, Object... args) {
        NORMAL_LOG.efmt(format, args);
    }

    public static void efmt(Throwable tr, String format, Object... args) {
        NORMAL_LOG.efmt(tr, format, args);
    }
}
