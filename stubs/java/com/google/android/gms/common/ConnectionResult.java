// Plain stand-in for the Google Play services client library (com.google.android.gms), written
// for this project from its own calls. It is not the vendor's code: it answers as a device
// without Play services does.
package com.google.android.gms.common;

/**
 * Status codes of a Play services availability check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
