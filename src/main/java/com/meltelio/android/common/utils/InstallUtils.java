package com.meltelio.android.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.EagerEventer;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Facts about how this app was installed.
 */
public class InstallUtils {
    private final Context context;
    private final EagerEventer eagerEventer;

    @Inject
    public InstallUtils(Context context, EagerEventer eagerEventer) {
        this.context = context;
        this.eagerEventer = eagerEventer;
    }

    /**
     * @return when this app was first installed. Upgrades keep this time; a reinstall after an
     * uninstall resets it.
     */
    public DateTime getInstallDateTime() {
        try {
            return new DateTime(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed while its code runs.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records an "upgrade_source" event whose "installer" is the package of the installer, e.g.
     * the store app, or "" when none is recorded.
     */
    public void fireUpgradeSourceEvent() {
        eagerEventer.addEvent("upgrade_source",
                ImmutableMap.of("installer", Strings.nullToEmpty(getInstallerName(context))));
    }

    /**
     * @return the package name of the app that installed this one, or null when none is recorded,
     * e.g. after an install over adb
     */
    public static String getInstallerName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
