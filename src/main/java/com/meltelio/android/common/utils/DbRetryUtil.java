/*
 * Runs database work again while it throws SQLiteException, up to MAX_ATTEMPTS calls, pausing
 * through a Sleeper between attempts. The injectable constructor supplies a RandomIntervalSleeper
 * with 100 ms and 500 ms bounds, and the other constructor accepts any Sleeper. The Runnable
 * overload wraps its work in a Callable that returns null.
 */
package com.meltelio.android.common.utils;

import android.database.sqlite.SQLiteException;

import com.meltelio.android.common.DaggerInjector;

import javax.inject.Inject;

import org.joda.time.Duration;

public final class DbRetryUtil {

    /**
     * Unlike java.util.concurrent.Callable, call() declares no checked exceptions.
     */
    public static interface Callable<T> {
        T call();
    }

    public static final int MAX_ATTEMPTS = 8;

    private static final Duration MIN_SLEEP = Duration.millis(100);
    private static final Duration MAX_SLEEP = Duration.millis(500);

    public String tableName = "unknown";

    private final Sleeper sleeper;

    public DbRetryUtil(Sleeper sleeper) {
        this.sleeper = sleeper;
    }

    @Inject public DbRetryUtil() {
        this(new RandomIntervalSleeper(MIN_SLEEP, MAX_SLEEP));
    }

    /**
     * Retries the call on SQLiteException, sleeping between attempts.
     * @throws SQLiteException If a database error persists after trying multiple times
     */
    public <T> T retry(Callable<T> callable) throws SQLiteException {
        // The count includes the first call. Each failure on attempts one to seven sleeps once,
        // and a failure on attempt eight is rethrown, so at most seven sleeps occur.
        int numAttempts = 0;
        while (true) {
            numAttempts++;
            try {
                // Only SQLiteException leads to a retry, and any other exception leaves the loop
                // at once.
                return callable.call();
            } catch (SQLiteException exception) {
                if (numAttempts >= MAX_ATTEMPTS) {
                    throw exception;
                }
                sleeper.sleep();
            }
        }
    }

    public void retry(final Runnable runnable) throws SQLiteException {
        retry(new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        });
    }

    @Deprecated
    public static DbRetryUtil getInstance() {
        // Resolves the instance through the Dagger object graph from DaggerInjector.graph().
        return DaggerInjector.graph().get(DbRetryUtil.class);
    }
}
