/*
 * Runs a database action again after a SQLiteException, sleeping between tries, for up to eight
 * attempts, and reports through analytics when retries were needed. The Runnable form wraps its
 * work in a Callable that returns null, and getInstance keeps one shared object.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;

/**
 * Util class to retry DB actions.
 */
public final class DbRetryUtil {

    public static final int MAX_ATTEMPTS = 8;

    private static volatile DbRetryUtil sInstance = null;
    private static final Object sInstanceLock = new Object();

    public static interface Callable<T> {
        public T call();
    }

    public DbRetryUtil(Sleeper sleeper, AnalyticsUtils analyticsUtils) {
        mSleeper = sleeper;
        mAnalyticsUtils = analyticsUtils;
    }

    /**
     * Only SQLiteException is retried; any other exception leaves at once. E.g. two failures then
     * a success: two sleeps, numAttempts reaches 3, and success_after_retries is tracked with 3.
     * Eight failures in a row give seven sleeps, then failure_after_retries with 8 and the last
     * exception rethrown.
     */
    public <T> T retry(Callable<T> callable) throws SQLiteException {
        int numAttempts = 0;
        while (true) {
            numAttempts++;
            try {
                T result = callable.call();
                if (numAttempts > 1) {
                    mAnalyticsUtils.trackEvent("Dev", "DbRetry", "success_after_retries", numAttempts);
                }
                return result;
            } catch (SQLiteException e) {
                if (numAttempts >= MAX_ATTEMPTS) {
                    mAnalyticsUtils.trackEvent("Dev", "DbRetry", "failure_after_retries", numAttempts);
                    throw e;
                } else {
                    mSleeper.sleep();
                }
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

    public static DbRetryUtil getInstance(Context context) {
        synchronized (sInstanceLock) {
            // Created on the first call only; contexts passed on later calls are ignored.
            if (sInstance == null) {
                sInstance = new DbRetryUtil(
                        new RandomIntervalSleeper(100, 500),
                        AnalyticsHelper.getInstance(context));
            }
            return sInstance;
        }
    }

    private final Sleeper mSleeper;
    private final AnalyticsUtils mAnalyticsUtils;
}
