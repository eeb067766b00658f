package com.meltelio.android.common.client;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Makes the OkHttp clients that ServerClient opens its connections with.
 */
public class OkHttpHelper {
    private static final long TIMEOUT_MS = 60000;

    private OkHttpHelper() {
    }

    /**
     * A new client with 60 s connect and read timeouts. Clients share OkHttp's default connection
     * pool, so making one per request still reuses open connections.
     */
    public static OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return client;
    }
}
