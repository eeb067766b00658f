package com.meltelio.android.common.client;

import com.google.common.base.Objects;

/**
 * Where the compression proxy runs, as the server returns it at registration.
 */
public class CompressionParameters {

    public final String proxyHost;
    public final int proxyPort;

    public CompressionParameters(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("proxyHost", proxyHost)
                .add("proxyPort", proxyPort)
                .toString();
    }
}
