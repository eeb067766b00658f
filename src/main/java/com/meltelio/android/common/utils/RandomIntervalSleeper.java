package com.meltelio.android.common.utils;

import java.util.Random;

import org.joda.time.Duration;

/**
 * Sleeps for a random time between a minimum and a maximum, both inclusive, picked anew on each
 * call.
 */
public class RandomIntervalSleeper implements Sleeper {
    private final long minMillis;
    private final long maxMillis;
    private final Random random = new Random();

    public RandomIntervalSleeper(Duration min, Duration max) {
        this.minMillis = min.getMillis();
        this.maxMillis = max.getMillis();
    }

    /**
     * An interrupt ends the sleep early and leaves the thread's interrupt flag set.
     */
    @Override
    public void sleep() {
        try {
            Thread.sleep(nextSleepMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private long nextSleepMillis() {
        // Example: 100 and 500 gives any value from 100 to 500.
        return minMillis + (long) (random.nextDouble() * (maxMillis - minMillis + 1));
    }
}
