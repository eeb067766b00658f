package com.meltelio.android.common.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.AbstractListeningExecutorService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A ListeningExecutorService that runs every task on the main thread, posted through a Handler on
 * the main Looper, in submission order. Waiting on its futures from the main thread would block
 * the very thread that has to run them.
 */
public class MainThreadListeningExecutorService extends AbstractListeningExecutorService {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * Posted tasks that have not started yet, keyed by the posted wrapper, in posting order.
     */
    private final Map<Runnable, Runnable> queued = new LinkedHashMap<Runnable, Runnable>();
    private int running = 0;
    private boolean shutdown = false;

    @Override
    public void execute(final Runnable command) {
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (queued.remove(this) == null) {
                        // Taken back by shutdownNow.
                        return;
                    }
                    running++;
                }
                try {
                    command.run();
                } finally {
                    synchronized (lock) {
                        running--;
                        lock.notifyAll();
                    }
                }
            }
        };
        synchronized (lock) {
            if (shutdown) {
                throw new RejectedExecutionException("Executor has been shut down");
            }
            queued.put(wrapper, command);
        }
        if (!handler.post(wrapper)) {
            synchronized (lock) {
                queued.remove(wrapper);
                lock.notifyAll();
            }
            throw new RejectedExecutionException("The main looper is exiting");
        }
    }

    /**
     * Tasks already posted still run; new ones are rejected.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            shutdown = true;
            lock.notifyAll();
        }
    }

    /**
     * Takes back the tasks that have not started and returns them in posting order. A task that
     * is running now finishes.
     */
    @Override
    public List<Runnable> shutdownNow() {
        List<Runnable> notStarted;
        synchronized (lock) {
            shutdown = true;
            for (Runnable wrapper : queued.keySet()) {
                handler.removeCallbacks(wrapper);
            }
            notStarted = new ArrayList<Runnable>(queued.values());
            queued.clear();
            lock.notifyAll();
        }
        return notStarted;
    }

    @Override
    public boolean isShutdown() {
        synchronized (lock) {
            return shutdown;
        }
    }

    @Override
    public boolean isTerminated() {
        synchronized (lock) {
            return shutdown && queued.isEmpty() && running == 0;
        }
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (!(shutdown && queued.isEmpty() && running == 0)) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(lock, remaining);
            }
            return true;
        }
    }
}
