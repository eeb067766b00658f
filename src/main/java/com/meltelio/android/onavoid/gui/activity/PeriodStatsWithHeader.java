/*
 * Value holder pairing a period's display header with its range totals and a mutable
 * savings-display flag.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.onavoid.stats.TotalStatsForRange;

public class PeriodStatsWithHeader {
  final public String mPeriodHeader;
  final public TotalStatsForRange mTotalStatsForRange;
  public boolean currentlyDisplayingSavings;
  PeriodStatsWithHeader(String periodHeader, TotalStatsForRange totalStatsForRange){
    // String concatenation adds the suffix, so "Week" becomes "Week savings", and a null header
    // becomes "null savings".
    mPeriodHeader="" + periodHeader +" savings";
    mTotalStatsForRange = totalStatsForRange;
    currentlyDisplayingSavings = true;
  }
  
}
