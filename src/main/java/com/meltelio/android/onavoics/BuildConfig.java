package com.meltelio.android.onavoics;

/**
 * What the Android build would generate: the build's flags and version.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meltelio.android.onavoics";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /** Shows the internal settings and menu items. */
    public static final boolean INTERNAL = true;
}
