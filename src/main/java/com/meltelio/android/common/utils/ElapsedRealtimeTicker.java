package com.meltelio.android.common.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

import com.google.common.base.Ticker;

class ElapsedRealtimeTicker extends Ticker {
    public long read() {
        // Both paths count from boot, including deep sleep, and return nanoseconds.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ?
                elapsedRealtimeBuild17() :
                elapsedRealtimeLegacy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long elapsedRealtimeBuild17() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Fallback for pre-API 17 builds, where the nanosecond-precision version of SystemClock.elapsedRealtime is not available.
     * Converts milliseconds to nanoseconds.
     */
    private long elapsedRealtimeLegacy() {
        // For example, 1500 ms reads as 1,500,000,000 ns, with only millisecond resolution.
        return SystemClock.elapsedRealtime() * 1000000L;
    }
}
