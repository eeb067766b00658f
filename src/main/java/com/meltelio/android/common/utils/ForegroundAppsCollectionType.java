package com.meltelio.android.common.utils;

import android.os.Build;

/**
 * ForegroundAppsCollectionType determines how the foreground apps on the device
 * are collected: task based up to API 19, process based above it.
 */
public enum ForegroundAppsCollectionType {
    TASK_BASED, PROCESS_BASED;

    public static ForegroundAppsCollectionType getCollectionType() {
        // Decided from the running API level on every call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return TASK_BASED;
        }
        else {
            return PROCESS_BASED;
        }
    }
}
