package com.meltelio.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Runs a task at most once per key for the life of the app's data. A key is recorded in shared
 * preferences after its task returns, so a task that throws is tried again on the next call.
 */
public class OneTimeExecutor {

    private static final String PREFERENCES_NAME = "one_time_executor";

    /**
     * Shared by all instances, so two instances never run the same key at once.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    @Inject
    public OneTimeExecutor(Context context) {
        this.context = context;
    }

    /**
     * Runs the task on the calling thread unless a task already ran under this key.
     */
    public void executeIfNeverExecutedBefore(String key, Runnable runnable) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(key, false)) {
                return;
            }
            runnable.run();
            prefs.edit().putBoolean(key, true).commit();
        }
    }
}
