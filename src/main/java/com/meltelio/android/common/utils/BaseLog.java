package com.meltelio.android.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

/**
 * Writes to logcat and, once updateLogFileName has opened it, to a shared file. Subclasses decide
 * which priorities pass through shouldLog.
 */
abstract public class BaseLog implements LogInterface {
    /**
     * Shared by all instances. It stays null until updateLogFileName succeeds, and while it is
     * null only logcat is written.
     */
    private static OutputStreamWriter writer;
    private static final Object writerLock = new Object();
    /**
     * Set from a background thread by updateProcessName. Until then the message prefix shows
     * "none".
     */
    private static Optional<String> processLabel = Optional.absent();
    /**
     * Frames from these classes are skipped when looking for the code that called the logger.
     */
    private final RegexRepo classNamesToIgnore = new RegexRepo()
                                                .addLiteral(Logger.class.getCanonicalName())
                                                .addLiteral(BaseLog.class.getCanonicalName());

    @Override
    public void d(String message) {
        log(Log.DEBUG, message);
    }

    @Override
    public void dfmt(String format, Object... args) {
        logFormat(Log.DEBUG, format, args);
    }

    @Override
    public void i(String message) {
        log(Log.INFO, message);
    }

    @Override
    public void ifmt(String format, Object... args) {
        logFormat(Log.INFO, format, args);
    }

    @Override
    public void w(String message, Throwable tr) {
        // Checks shouldLog here so the stack trace string is only built when WARN is enabled.
        if (shouldLog(Log.WARN)) {
            actuallyLog(Log.WARN, message + "\n" + Log.getStackTraceString(tr));
        }
    }

    @Override
    public void w(String message) {
        log(Log.WARN, message);
    }

    @Override
    public void wfmt(String format, Object... args) {
        logFormat(Log.WARN, format, args);
    }

    @Override
    public void e(Throwable e) {
        log(Log.ERROR, Log.getStackTraceString(e));
    }

    @Override
    public void e(Throwable tr, String message) {
        log(Log.ERROR, message + "\n" + Log.getStackTraceString(tr));
    }

    @Override
    public void efmt(Throwable tr, String format, Object... args) {
        // The ERROR check happens inside e(Throwable, String), after the message has been
        // formatted.
        e(tr, String.format(format, args));
    }

    @Override
    public void efmt(String format, Object... args) {
        logFormat(Log.ERROR, format, args);
    }

    private void log(int priority, String message) {
        if (shouldLog(priority)) {
            actuallyLog(priority, message);
        }
    }

    private void logFormat(int priority, String format, Object... args) {
        if (shouldLog(priority)) {
            // Formatting runs only after shouldLog passes, so disabled levels pay no formatting
            // cost.
            actuallyLog(priority, String.format(format, args));
        }
    }

    /**
     * The single place that writes to Log and the log file, so the calling frame is found
     * at a predictable depth of the stack trace. This matters for generating the tag.
     */
    private void actuallyLog(int priority, String message) {
        StackTraceElement callingElement = getCallingStackTraceElement();
        String tag = getTag(callingElement);
        String finalMessage = getMessagePrefix(callingElement) + message;
        Log.println(priority, tag, finalMessage);
        // The file gets the same tag and prefixed message as logcat.
        logToFile(tag, finalMessage);
    }

    private static void logToFile(String tag, String message) {
        if (writer != null) {
            try {
                String date = SqlUtils.toSqlDateString(new Date());
                // Each line is date, tag and message separated by tabs. The flush after every line
                // keeps the file complete up to the last call.
                writer.write(date + "\t" + tag + "\t" + message + "\n");
                writer.flush();
            } catch (Exception e) {
                Log.e("BaseLog", "Could not write to log file", e);
            }
        }
    }

    /**
     * Uses the last part of the class name as the tag.
     */
    private String getTag(StackTraceElement element) {
        return StringUtils.lastElement(element.getClassName(), ".");
    }

    private String getMessagePrefix(StackTraceElement element) {
        String filename = new File(element.getFileName()).getName();
        // Example prefix: "[main:main|1][Foo.java:42] run() ". The parts are the process label,
        // thread id, file name, line number and method name.
        return String.format("[%s|%s][%s:%s] %s() ",
                             processLabel.or("none"),
                             Thread.currentThread().getId(),
                             filename,
                             element.getLineNumber(),
                             element.getMethodName());
    }

    /**
     * Gets the calling {@code StackTraceElement}, skipping frames of the logging classes.
     *
     * As with all stack traces, this is best effort.
     */
    private StackTraceElement getCallingStackTraceElement() {
        StackTraceElement[] stackTrace =  Thread.currentThread().getStackTrace();
        // The first three frames are always skipped. After that, frames are skipped only while
        // their class is one of the logging classes.
        for (int i = 3; i < stackTrace.length; ++i) {
            if (!classNamesToIgnore.matches(stackTrace[i].getClassName())) {
                return stackTrace[i];
            }
        }

        // If we have gone through the entire stack trace and everything matches the text we are
        // looking for, we can't find the calling stack trace element
        return stackTrace.length > 0 ? stackTrace[stackTrace.length - 1] : null;
    }

    abstract public boolean shouldLog(int priority);

    /**
     * Opens the log file in the cache directory for appending, unless it is already open.
     */
    public static void updateLogFileName(Context context) {
        synchronized (writerLock) {
            // Only the first successful call opens the file. Later calls do nothing, so the file
            // stays in the first context's cache directory.
            if (writer == null) {
                File logFile = new File(context.getCacheDir(), "log.txt");
                try {
                    // Appends to an existing log.txt instead of truncating it.
                    writer = new FileWriter(logFile, true);
                    logToFile("Logger", "LOG BEGINNING");
                } catch (Exception e) {
                    // Leaves file logging off after a failure, so a later call can try again.
                    writer = null;
                    Logger.NORMAL_LOG.e(e);
                }
            }
        }
    }

    /**
     * Looks up the current process's name in the background and derives the process label from it.
     */
    public static void updateProcessName(final Context context) {
        // Runs on the shared executor, not the caller's thread. Lines logged before it finishes
        // still carry "none".
        MeltelioExecutors.CACHED_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                        activityManager.getRunningAppProcesses();
                if (runningProcesses != null) {
                    int myPid = android.os.Process.myPid();
                    Optional<String> myProcessName = Optional.absent();
                    for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                        if (runningProcess.pid == myPid) {
                            myProcessName = Optional.of(runningProcess.processName);
                            break;
                        }
                    }
                    if (myProcessName.isPresent()) {
                        // The label changes only if this process's pid is found; otherwise the old
                        // label stays.
                        processLabel = getProcessLabel(myProcessName.get());
                    }
                }
            }
        });
    }

    /**
     * Gets a label for the process. Each label is a tuple of the last component of the
     * package name as well as its "subprocess" label, if it exists. For example,
     * "com.example.main" would be mapped to "main:main" where the second main signifies the
     * subprocess, which here does not exist. "com.example.bar:service" would be mapped to
     * "bar:service".
     *
     * @return An optional label for the process, absent if the process name is malformed.
     */
    private static Optional<String> getProcessLabel(String processName) {
        List<String> split = Lists.newArrayList(Splitter.on(':').split(processName));
        if (split.isEmpty()) {
            return Optional.absent();
        }
        List<String> packageComponents = Lists.newArrayList(Splitter.on('.').split(split.get(0)));
        if (packageComponents.isEmpty()) {
            return Optional.absent();
        }
        String lastPackageComponent = packageComponents.get(packageComponents.size() - 1);
        // Only the part after the first colon is used, and anything after a second colon is
        // dropped.
        return Optional.of(lastPackageComponent + ":" + (split.size() > 1 ? split.get(1) : "main"));
    }
}
