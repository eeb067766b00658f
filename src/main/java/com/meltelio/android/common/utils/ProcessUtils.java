package com.meltelio.android.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Looks up the processes that the system reports as running.
 */
public class ProcessUtils {
    private final Context context;

    @Inject
    public ProcessUtils(Context context) {
        this.context = context;
    }

    /**
     * @return the packages loaded in processes whose importance is IMPORTANCE_FOREGROUND. A
     * process can hold several packages, and newer platforms report only the caller's own
     * processes.
     */
    public Set<String> getForegroundProcessPackageNames() {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                activityManager.getRunningAppProcesses();
        // The list is null, not empty, when nothing is running.
        if (runningProcesses == null) {
            return Collections.emptySet();
        }
        Set<String> packageNames = new HashSet<String>();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                Collections.addAll(packageNames, process.pkgList);
            }
        }
        return packageNames;
    }
}
