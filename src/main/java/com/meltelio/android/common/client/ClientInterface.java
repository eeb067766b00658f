package com.meltelio.android.common.client;

import java.io.IOException;
import java.util.Map;

/**
 * The legacy client's POST calls: a service name under the server URI, query parameters and an
 * optional body. Each returns the response body and throws IOException unless the server answered
 * 200.
 */
public abstract class ClientInterface {

    /**
     * Sends the body as binary (base64 on the wire); a null body sends none.
     */
    public abstract byte[] post(String serviceName, Map<String, String> parameters, byte[] body) throws IOException;

    /**
     * Sends the body as a form-urlencoded string.
     */
    public abstract byte[] post(String serviceName, Map<String, String> parameters, String body) throws IOException;

    /**
     * Sends the parameters with no body.
     */
    public byte[] post(String serviceName, Map<String, String> parameters) throws IOException {
        return post(serviceName, parameters, (byte[]) null);
    }
}
