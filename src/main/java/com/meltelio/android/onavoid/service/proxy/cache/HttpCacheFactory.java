/*
 * Builds one process-wide HttpCache from the application context on first call; if creation throws
 * IOException, the field stays null and the next call tries again.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import android.content.Context;

import java.io.IOException;

public class HttpCacheFactory {

    private static HttpCache instance = null;

    public static synchronized HttpCache getDefault(Context context) throws IOException {
        if (instance == null) {
            instance = DiskLruHttpCache.createFromContext(context.getApplicationContext());
        }

        return instance;
    }
}
