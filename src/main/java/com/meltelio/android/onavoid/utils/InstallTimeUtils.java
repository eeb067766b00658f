/*
 * Looks up this app's own package info and returns the time it was first installed as a Date.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltelio.android.common.utils.Logger;

import java.util.Date;

public class InstallTimeUtils {
    public static Date getInstallTime(Context context) {
        Date dateToReturn = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            // firstInstallTime is in epoch milliseconds; if the lookup fails, the error is logged
            // and null is returned.
            dateToReturn = new Date(info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
        }

        return dateToReturn;
    }
}
