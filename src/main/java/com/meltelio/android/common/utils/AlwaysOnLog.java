/*
 * Logger that lets every priority through to the output BaseLog produces.
 */
package com.meltelio.android.common.utils;

public class AlwaysOnLog extends BaseLog {
    public static final LogInterface INSTANCE = new AlwaysOnLog();

    @Override
    public boolean shouldLog(int priority) {
        return true;
    }
}
