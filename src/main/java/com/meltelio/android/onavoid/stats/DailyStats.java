/*
 * Pairs a day with the per-app savings recorded on it; the one-argument constructor starts with an
 * empty list that callers append to.
 */
package com.meltelio.android.onavoid.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class DailyStats {
    public final Date day;
    public final Collection<AppSavingStats> savings;

    public DailyStats(Date day) {
        this.day = day;
        this.savings = new ArrayList<>();
    }

    public DailyStats(Date day, Collection<AppSavingStats> savings) {
        this.day = day;
        this.savings = savings;
    }
}
