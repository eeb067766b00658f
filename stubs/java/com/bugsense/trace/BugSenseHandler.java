// Plain stand-in for the BugSense crash-reporting library (com.bugsense.trace), written for this
// project from its own calls. It is not the vendor's code and does no network.
package com.bugsense.trace;

import android.content.Context;

/**
 * Keeps the context and API key handed to setup in memory. Nothing is sent anywhere.
 */
public class BugSenseHandler {

    private static Context sContext;
    private static String sApiKey;

    private BugSenseHandler() {
    }

    /**
     * Remembers the context and the API key as given. A later call replaces both.
     */
    public static synchronized void setup(Context context, String apiKey) {
        sContext = context;
        sApiKey = apiKey;
    }
}
