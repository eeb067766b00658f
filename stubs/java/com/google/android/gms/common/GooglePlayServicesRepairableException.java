// Plain stand-in for the Google Play services client library (com.google.android.gms), written
// for this project from its own calls. It is not the vendor's code: it answers as a device
// without Play services does.
package com.google.android.gms.common;

/**
 * Thrown when Play services are present but need the user's action, such as an update.
 */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
