package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.google.common.base.Optional;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.client.CompressionParameters;
import com.meltelio.android.common.client.Registrator;
import com.meltelio.android.common.client.WebApiClient;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.common.utils.GooglePlayServicesUtils;
import com.meltelio.android.common.utils.Logger;

import javax.inject.Inject;
import javax.inject.Provider;

import org.json.JSONObject;

/**
 * Registers this app's device and reads what the app needs from the answer: the friendly name
 * and the compression proxy (phost, pport) its traffic is to go through.
 */
public class ExtendRegistrator extends Registrator {
    public static final String PROXY_HOST = "phost";
    public static final String PROXY_PORT = "pport";

    /**
     * What a registration gave. Both parts are absent when the server refused it or did not say.
     */
    public static class ExtendRegistrationResult {
        private final Optional<String> friendlyName;
        private final Optional<CompressionParameters> compressionParameters;

        public ExtendRegistrationResult(Optional<String> friendlyName,
                                        Optional<CompressionParameters> compressionParameters) {
            this.friendlyName = friendlyName;
            this.compressionParameters = compressionParameters;
        }

        public Optional<String> friendlyName() {
            return friendlyName;
        }

        public Optional<CompressionParameters> compressionParameters() {
            return compressionParameters;
        }
    }

    @Inject
    public ExtendRegistrator(Context context,
                             Provider<WebApiClient> webApiClientProvider,
                             GooglePlayServicesUtils googlePlayServicesUtils,
                             CommonSettings settings) {
        super(context, webApiClientProvider, googlePlayServicesUtils, settings);
    }

    /**
     * Blocks until the server answers. A refused registration (status other than 1) gives an
     * empty result; a failed request throws.
     */
    public ExtendRegistrationResult registerExtendDevice(AndroidSpecs androidSpecs, ClientIdentity clientIdentity) throws Exception {
        Optional<JSONObject> response = registerDevice(androidSpecs, clientIdentity);
        if (!response.isPresent()) {
            return new ExtendRegistrationResult(Optional.<String>absent(), Optional.<CompressionParameters>absent());
        }
        JSONObject responseJson = response.get();
        return new ExtendRegistrationResult(getFriendlyNameFromResponseJson(responseJson),
                getCompressionParametersFromResponseJson(responseJson));
    }

    /**
     * Absent unless both phost and pport are there; a pport that is not a number throws.
     */
    private static Optional<CompressionParameters> getCompressionParametersFromResponseJson(JSONObject responseJson) throws Exception {
        if (responseJson.has(PROXY_HOST) && responseJson.has(PROXY_PORT)) {
            return Optional.of(new CompressionParameters(
                    responseJson.getString(PROXY_HOST),
                    responseJson.getInt(PROXY_PORT)));
        }
        Logger.w("No compression parameters received");
        return Optional.absent();
    }
}
