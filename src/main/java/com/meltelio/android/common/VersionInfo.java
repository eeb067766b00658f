/*
 * Reads the installed app's version name and code from the package manager once, using
 * ServiceContext's context, and keeps them in a static instance. Its getters format the version in
 * three ways, and the build flags are compile-time constants.
 */
package com.meltelio.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltelio.android.common.service.ServiceContext;

/**
 * The installed app's version, read from the package manager, and the build's debug flags.
 */
public class VersionInfo {
    public static final boolean DEBUG_VERSION = false;
    public static final boolean DEBUG_NETWORK_VERSION = false;
    public static final boolean INTERNAL_VERSION = false;

    private static VersionInfo instance;

    private final String versionName;
    private final int versionCode;

    private VersionInfo(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; ServiceContext must
     * already hold a context.
     */
    public static synchronized VersionInfo instance() {
        if (instance == null) {
            Context context = ServiceContext.get();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                instance = new VersionInfo(info.versionName, info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public String getSimpleVersion() {
        return versionName;
    }

    public String getClientVersion() {
        // For example, version name "2.1" gives "android-2.1".
        return "android-" + versionName;
    }

    public String getAboutVersion() {
        // For example, name "2.1" and code 42 give "2.1 (42)".
        return String.format("%s (%d)", versionName, versionCode);
    }

    public boolean isInternalBuild() {
        return INTERNAL_VERSION;
    }
}
