/*
 * Base class for MobileUtils implementations that keeps the Android Context for subclasses. Its
 * factory returns MobileUtilsDebugImpl when VersionInfo.DEBUG_NETWORK_VERSION is set and
 * MobileUtilsImpl otherwise.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.meltelio.android.common.VersionInfo;

public abstract class BaseMobileUtils implements MobileUtils {

    public BaseMobileUtils(Context context) {
        this.context = context;
    }

    protected Context context;

    public static MobileUtils get(Context context) {
        return (VersionInfo.DEBUG_NETWORK_VERSION)
                ? new MobileUtilsDebugImpl(context)
                : new MobileUtilsImpl(context);
    }
}
