package com.meltelio.android.common;

/**
 * Holds what error handling needs: the BugSense helper and whether this is an internal build.
 * ExtendModule builds the one instance with the build's INTERNAL flag.
 */
public class ErrorHelper {

    private final BugSenseHelper bugSenseHelper;
    private final boolean internal;

    public ErrorHelper(BugSenseHelper bugSenseHelper, boolean internal) {
        this.bugSenseHelper = bugSenseHelper;
        this.internal = internal;
    }
}
