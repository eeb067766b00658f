package com.meltelio.android.common.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.google.common.base.Optional;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers around Android services and data: screen and lock state, device identifiers, the
 * app's data directory, lazy stream suppliers for assets and raw resources, Intent extras wrapped
 * in Guava Optional, and hiding the soft keyboard. Each method gets what it needs from its
 * arguments on every call and keeps no state between calls.
 */
public class AndroidUtils {

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static String getTelephonyDeviceId(Context context) {
        // getDeviceId needs the phone-state permission and may return null on devices without
        // telephony.
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        return mTelephonyMgr.getDeviceId();
    }
    
    public static String getAndroidId(final Context context) {
    	return Settings.Secure.getString(context.getContentResolver(),
    			Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses the data directory the package manager reports for this package; if the package lookup
     * fails, it falls back to the parent of getFilesDir.
     */
    public static String appBasePath(Context context) {
        String dataDir;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            dataDir = pi.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            dataDir = context.getFilesDir().getParent();
        }
        return dataDir;
    }

    public static InputSupplier<InputStream> assetInputSupplier(final AssetManager assetManager,
                                                                final String assetFileName)
    {
        // Nothing is opened until getInput runs, and each getInput call opens a new stream that
        // the caller must close.
        return new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                return assetManager.open(assetFileName);
            }
        };
    }

    public static InputSupplier<InputStream> rawResourceInputSupplier(final Resources resources,
                                                                      final int resourceId)
    {
        return new InputSupplier<InputStream>() {
            @Override public InputStream getInput() throws IOException {
                return resources.openRawResource(resourceId);
            }
        };
    }

    private static boolean hasExtra(Intent intent, String name) {
        return intent != null && intent.hasExtra(name);
    }

    /**
     * Absent when the intent is null or lacks the extra, so a stored false stays distinct from a
     * missing one; the false default only shows if the extra holds another type.
     */
    public static Optional<Boolean> getBooleanExtra(Intent intent, String name) {
        return hasExtra(intent, name)
               ? Optional.of(intent.getBooleanExtra(name, false))
               : Optional.<Boolean>absent();
    }

    public static Optional<Integer> getIntExtra(Intent intent, String name) {
        // The -1 default only appears when the extra exists with another type, so a stored -1 and
        // a missing extra stay distinct.
        return hasExtra(intent, name)
               ? Optional.of(intent.getIntExtra(name, -1))
               : Optional.<Integer>absent();
    }
    
    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the call is skipped.
        if(activity.getCurrentFocus() != null) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
