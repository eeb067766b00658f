/*
 * Answers from the system clock, and isNowBetween excludes both bounds, so a now equal to start or
 * end gives false.
 */
package com.meltelio.android.common.utils;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class ClockImpl implements Clock {
    public Instant now() {
        return Instant.now();
    }

    public boolean isNowBetween(DateTime start, DateTime end) {
        return start.isBeforeNow() && end.isAfterNow();
    }
}
