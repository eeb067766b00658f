package com.meltelio.android.common.client;

import android.content.Context;

import com.meltelio.android.common.storage.CommonSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A legacy Client whose requests name this install: each carries the public id of the stored
 * identity as the "pid" query parameter, as WebApiClient.appendPid does for the web API.
 */
public class IdentifiableClient extends Client {
    public static final String PID = "pid";

    public IdentifiableClient(final Context context) {
        super(context);
    }

    @Override
    public byte[] post(final String serviceName, final Map<String, String> parameters, final byte[] body) throws IOException {
        return super.post(serviceName, withPid(parameters), body);
    }

    @Override
    public byte[] post(final String serviceName, final Map<String, String> parameters, final String body) throws IOException {
        return super.post(serviceName, withPid(parameters), body);
    }

    /**
     * A copy of the parameters plus the pid; the caller's map is left as it was.
     */
    private static Map<String, String> withPid(final Map<String, String> parameters) {
        final Map<String, String> result = new HashMap<String, String>(parameters);
        result.put(PID, CommonSettings.getInstance().identity().get().publicId);
        return result;
    }
}
