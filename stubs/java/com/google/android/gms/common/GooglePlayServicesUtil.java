// Plain stand-in for the Google Play services client library (com.google.android.gms), written
// for this project from its own calls. It is not the vendor's code: it answers as a device
// without Play services does.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability checks. This stand-in always reports Play services as missing.
 */
public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * The constant's name for a known code; for example 1 gives "SERVICE_MISSING".
     */
    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
