/*
 * Abstracts reading the current instant and checking whether now lies inside a time window.
 */
package com.meltelio.android.common.utils;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public interface Clock {
    Instant now();
    boolean isNowBetween(DateTime start, DateTime end);
}
