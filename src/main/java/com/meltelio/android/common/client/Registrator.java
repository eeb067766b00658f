/*
 * Registers the device with the server and returns the server's JSON reply. registerDevice takes a
 * client from the injected provider, adds the "register" Android action and a set of identity,
 * carrier, timezone, installer and ad-tracking query parameters, posts the device specs as a JSON
 * body and blocks for the reply. parseResponse stores any override URL the server sends into
 * CommonSettings, then returns the parsed JSON only when its status is 1. Subclasses can change
 * the path or the query parameters by overriding the two protected append methods.
 */
package com.meltelio.android.common.client;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.common.utils.AndroidUtils;
import com.meltelio.android.common.utils.GooglePlayServicesUtils;
import com.meltelio.android.common.utils.InstallUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtilsImpl;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.json.JSONObject;

/** The Registrator registers devices and gets back their identity. */
public class Registrator {
    /** The version of the registration. */
    public static final int REGISTRATION_VERSION = 2;

    /** The context. */
    protected final Context context;
    /** Provider for the Web API. */
    protected final Provider<WebApiClient> webApiClientProvider;
    /**
     * Supplies the advertising ID and the limit-ad-tracking string that go into the query.
     */
    protected final GooglePlayServicesUtils googlePlayServicesUtils;
    /**
     * parseResponse writes the override URL here.
     */
    protected final CommonSettings settings;
    /**
     * Creates a new registrator object.
     *
     * @param context the application context
     */
    @Inject
    public Registrator(Context context,
            Provider<WebApiClient> webApiClientProvider,
            GooglePlayServicesUtils googlePlayServicesUtils,
            CommonSettings settings
    ) {
        this.context = context;
        this.webApiClientProvider = webApiClientProvider;
        this.googlePlayServicesUtils = googlePlayServicesUtils;
        this.settings = settings;
    }

    /**
     * Registers the device at the server and gets identity information.
     */
    public Optional<JSONObject> registerDevice(AndroidSpecs deviceSpecs, ClientIdentity clientIdentity) throws Exception {
        // doBlocking holds the calling thread until the server answers or the request fails with
        // an IOException, which propagates out of this method.
        WebApiClient client = getWebApiClient(clientIdentity);
        // The map has a single key, so Gson encodes the body as a JSON object of the form
        // {"device_specs": ...}.
        client.setJsonBody(ImmutableMap.of("device_specs", deviceSpecs.specs));
        byte[] response = client.doBlocking("POST");
        return parseResponse(response);
    }

    /**
     * Returns a web API client with the registration path and
     * query parameters appended.
     *
     * @return a web API client
     */
    private WebApiClient getWebApiClient(ClientIdentity clientIdentity) {
        // Each call takes a new client from the provider. The path is appended before the query
        // parameters.
        WebApiClient webApiClient = webApiClientProvider.get();
        webApiClient = appendWebApiClientPath(webApiClient);
        return appendWebApiClientQueryParams(webApiClient, clientIdentity);
    }

    /**
     * Overriding this changes the registration path for subclasses.
     */
    protected WebApiClient appendWebApiClientPath(WebApiClient webApiClient) {
        return webApiClient.appendAndroidAction("register");
    }

    /**
     * advertising_id is added only when Play services returns one. Every other parameter is always
     * appended, in the order shown.
     */
    protected WebApiClient appendWebApiClientQueryParams(
            WebApiClient webApiClient, ClientIdentity clientIdentity) {
        MobileUtilsImpl mobileUtils = new MobileUtilsImpl(context);
        Optional<String> advertisingId = googlePlayServicesUtils.getAdvertisingId();
        if (advertisingId.isPresent()) {
            webApiClient.appendQuery("advertising_id", advertisingId.get());
        }
        // The standard offset is taken at the current instant in milliseconds. For example, a
        // default zone of UTC+1 sends "3600000".
        return webApiClient
                .appendQuery("type", "2")
                .appendQuery("skip", "1")
                .appendQuery("pid", clientIdentity.publicId)
                .appendQuery("secret", clientIdentity.secret)
                .appendQuery("udid", AndroidUtils.getTelephonyDeviceId(context))
                .appendQuery("android_id", AndroidUtils.getAndroidId(context))
                .appendQuery("carrier_name", mobileUtils.getCarrierName())
                .appendQuery("carrier_id", mobileUtils.getCarrierId())
                .appendQuery("carrier_country", mobileUtils.getCarrierCountry())
                .appendQuery("registration_version", Integer.toString(REGISTRATION_VERSION))
                .appendQuery("timezone_name", DateTimeZone.getDefault().getID())
                .appendQuery("timezone_standard_offset_millis", Integer.valueOf(DateTimeZone.getDefault().
                                getStandardOffset(Instant.now().getMillis())).toString())
                .appendQuery("installer", InstallUtils.getInstallerName(context))
                .appendQuery("ad_tracking_disabled", googlePlayServicesUtils.getIsLimitAdTrackingEnabledString());
    }

    private Optional<JSONObject> parseResponse(byte[] response) throws Exception{
        // The bytes are decoded as Latin-1 before JSON parsing. A body that is not a JSON object
        // throws JSONException out of registerDevice.
        JSONObject responseJson = new JSONObject(new String(response, "latin1"));
        Logger.i("responseJson=" + responseJson);
        // This check runs before the status test, so the override URL is saved even when the
        // request is reported as failed.
        if (responseJson.has("marauder_override_url")) {
            settings.marauderOverrideURL().set(responseJson.getString("marauder_override_url"));
        }
        // A missing status or any value other than 1 yields absent. For example, {"status":0}
        // gives absent, while {"status":1,...} returns the whole object. A non-numeric status
        // throws JSONException.
        if (responseJson.has("status") && responseJson.getInt("status") == 1) {
            return Optional.of(responseJson);
        } else {
            Logger.w("Request failed");
            return Optional.absent();
        }
    }

    /**
     * A missing friendly_name key and an empty value both give absent, because optString returns
     * an empty string when the key is missing.
     */
    public static Optional<String> getFriendlyNameFromResponseJson(JSONObject responseJson) {
        String friendlyName = responseJson.optString("friendly_name");
        return friendlyName.isEmpty() ? Optional.<String>absent() : Optional.of(friendlyName);
    }
}
