package com.meltelio.android.common;

/**
 * The app's single handle on BugSense crash reporting, which MeltelioApplication sets up through
 * BugSenseHandler. The Dagger graph hands out this one instance.
 */
public class BugSenseHelper {

    private static final BugSenseHelper INSTANCE = new BugSenseHelper();

    private BugSenseHelper() {
    }

    public static BugSenseHelper getInstance() {
        return INSTANCE;
    }
}
