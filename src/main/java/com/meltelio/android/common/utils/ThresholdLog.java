/*
 * Log policy that accepts only priorities at or above the minimum given at construction.
 */
package com.meltelio.android.common.utils;

public class ThresholdLog extends BaseLog {
    private final int minPriority;

    public ThresholdLog(int minPriority) {
        this.minPriority = minPriority;
    }

    @Override
    public boolean shouldLog(int priority) {
        return priority >= minPriority;
    }
}
