package com.meltelio.android.common.utils;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

/**
 * The app's shared thread pools. Their threads are daemon threads, so they never keep the process
 * alive on their own.
 */
public final class MeltelioExecutors {

    /**
     * Grows as needed and reuses idle threads; an idle thread ends after 60 seconds.
     */
    public static final ListeningExecutorService CACHED_EXECUTOR = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                    .setNameFormat("meltelio-cached-%d")
                    .setDaemon(true)
                    .build()));

    /**
     * One thread, so scheduled tasks run one at a time.
     */
    public static final ListeningScheduledExecutorService SCHEDULED_EXECUTOR = MoreExecutors.listeningDecorator(
            Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
                    .setNameFormat("meltelio-scheduled-%d")
                    .setDaemon(true)
                    .build()));

    private MeltelioExecutors() {
    }
}
