/*
 * Throttles work: it reports true before the first mark(), and after that only once the set
 * duration has passed since the latest mark(). Time comes from ElapsedRealtimeTicker, so changes
 * to the wall clock do not affect the result.
 */
package com.meltelio.android.common.utils;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public class ElapsedDurationTester {

    private final Duration duration;
    private final Stopwatch stopwatch = Stopwatch.createUnstarted(new ElapsedRealtimeTicker());

    public ElapsedDurationTester(Duration duration) {
        this.duration = duration;
    }

    public void mark() {
        this.stopwatch.reset().start();
    }

    public boolean durationElapsedOrFirstTime() {
        // With a 5000 ms duration and a mark 4999 ms ago this returns false. At 5000 ms it turns
        // true and stays true until mark() is called again.
        return ! stopwatch.isRunning() ||
                stopwatch.elapsed(TimeUnit.MILLISECONDS) >= duration.getMillis();
    }
}
