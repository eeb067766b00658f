package com.meltelio.android.common.utils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs submitted tasks one after another, in the order they were submitted, on threads of the
 * given pool. At most one task of this executor is on the pool at any time; a task that throws
 * still lets the next one run.
 */
public class ThreadedSerialExecutor implements Executor {

    private final ExecutorService executorService;
    private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    public ThreadedSerialExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public static ThreadedSerialExecutor createWithDefaultExecutor() {
        return new ThreadedSerialExecutor(MeltelioExecutors.CACHED_EXECUTOR);
    }

    @Override
    public synchronized void execute(final Runnable command) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executorService.execute(active);
        }
    }
}
