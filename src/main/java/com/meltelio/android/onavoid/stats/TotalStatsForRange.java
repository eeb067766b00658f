/*
 * Immutable byte totals for a date range. Saved bytes are fixed at construction as bytesBefore
 * minus bytesUsed, and empty() shares one all-zero instance.
 */
package com.meltelio.android.onavoid.stats;

public class TotalStatsForRange {

    private static final TotalStatsForRange EMPTY_INSTANCE = new TotalStatsForRange(0, 0);


    /**
     * Takes bytes used first; 300 used of 1000 before stores bytesSaved 700.
     */
    public TotalStatsForRange(long bytesUsed, long bytesBefore) {
        this.bytesUsed = bytesUsed;
        this.bytesBefore = bytesBefore;
        this.bytesSaved = bytesBefore - bytesUsed;
    }

    public static TotalStatsForRange empty() {
        return EMPTY_INSTANCE;
    }

    public final long bytesUsed;
    public final long bytesBefore;
    public final long bytesSaved;

    public double savingRatio() {
        return bytesBefore == 0 ? 0 : (double) bytesSaved / (double) bytesBefore;
    }


}
