/*
 * Helpers for diagnostic traces: names that mix process, thread and random parts, and timestamped
 * lines appended to an app-private file.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class TraceUtils {
    public static Random r = new Random();

    public static String getTraceName(String prefix) {
        // Gives names like prefix_pid123_tid456_r789, with the random part from 0 to 9999.
        return String.format("%s_pid%s_tid%s_r%s", prefix, android.os.Process.myPid(), android.os.Process.myTid(), r.nextInt(10 * 1000));
    }


    public static void appendToLogFile(Context context, String tag, String string) {
        try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe.
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            // The tag becomes the file name through getFileStreamPath; write failures are dropped
            // silently.
            Files.append(format + ": " + string + "\n", context.getFileStreamPath(tag), Charsets.UTF_8);
        } catch (IOException ignore) {}
    }
}
