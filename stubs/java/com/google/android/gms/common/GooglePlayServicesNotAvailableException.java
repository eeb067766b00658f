// Plain stand-in for the Google Play services client library (com.google.android.gms), written
// for this project from its own calls. It is not the vendor's code: it answers as a device
// without Play services does.
package com.google.android.gms.common;

/**
 * Thrown when Play services are missing or unusable; errorCode is a ConnectionResult code.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super(GooglePlayServicesUtil.getErrorString(errorCode));
        this.errorCode = errorCode;
    }
}
