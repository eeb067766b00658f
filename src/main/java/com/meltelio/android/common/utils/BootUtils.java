/*
 * Tells whether a date falls on or after the device's most recent boot, and a null date yields
 * false.
 */
package com.meltelio.android.common.utils;

import android.os.SystemClock;

import java.util.Date;

public class BootUtils {

    public static boolean wasOnCurrentBoot(Date date) {
        boolean succeed = false;
        if (date != null) {
            long wakeTime = SystemClock.elapsedRealtime();
            // Boot time is now minus the time elapsed since boot: now 1,000,000 ms and elapsed
            // 200,000 ms give a boot at 800,000, so a date at 900,000 returns true.
            Date bootTime = new Date(new Date().getTime() - wakeTime);
            succeed = (date.getTime() >= bootTime.getTime());
        }
        return succeed;
    }
}
