/*
 * Fetches advertising ID information from Google Play services and derives the ID and the
 * limit-ad-tracking flag from it. Availability is checked first. Every failure yields absent,
 * whether services are unavailable or the client throws. Unavailability and the three named
 * exception types are also reported as an advertising_id_error event through the Eventer.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.Eventer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

public class GooglePlayServicesUtils {
    public static final String AD_TRACKING_DISABLED_FIELD = "ad_tracking_disabled";
    private final Context context;
    private final Eventer eventer;

    @Inject
    public GooglePlayServicesUtils(Context context, Eventer eventer) {
        this.context = context;
        this.eventer = eventer;
    }

    public Optional<Info> getAdvertisingIdInfo() {
        // Any result other than SUCCESS stops here, before the client is called.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        if (isAvailable != ConnectionResult.SUCCESS) {
            String errorMessage = GooglePlayServicesUtil.getErrorString(isAvailable);
            Map<String, ?> eventParams = ImmutableMap.of(
                    "error_code", isAvailable,
                    "error_message", errorMessage
            );
            // The event carries the numeric status code and its readable text from getErrorString.
            this.eventer.addEvent("advertising_id_error", eventParams);
            return Optional.absent();
        }

        try {
            // This call blocks while it contacts the services process. Called on the main thread
            // it throws IllegalStateException, which the generic catch below handles.
            return Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(this.context));
        }
        catch(IOException ioException) {
            // An IOException carries no status code, so only the exception type is reported.
            Map<String, ?> eventParams = ImmutableMap.of(
                    "exception", "IOException"
            );
            this.eventer.addEvent("advertising_id_error", eventParams);
            return Optional.absent();
        }
        catch(GooglePlayServicesNotAvailableException gpsNotAvailable) {
            // This exception exposes its status through the public errorCode field.
            int errorCode = gpsNotAvailable.errorCode;
            String errorMessage = GooglePlayServicesUtil.getErrorString(errorCode);
            Map<String, ?> eventParams = ImmutableMap.of(
                    "exception", "GooglePlayServicesNotAvailableException",
                    "error_code", errorCode,
                    "error_message", errorMessage
            );
            this.eventer.addEvent("advertising_id_error", eventParams);
            return Optional.absent();
        }
        catch(GooglePlayServicesRepairableException gpsNotAvailable) {
            // The repairable variant exposes its status through getConnectionStatusCode instead.
            int errorCode = gpsNotAvailable.getConnectionStatusCode();
            String errorMessage = GooglePlayServicesUtil.getErrorString(errorCode);
            Map<String, ?> eventParams = ImmutableMap.of(
                    "exception", "GooglePlayServicesRepairableException",
                    "error_code", errorCode,
                    "error_message", errorMessage
            );
            this.eventer.addEvent("advertising_id_error", eventParams);
            return Optional.absent();
        }

        catch(Exception e) {
            // Any other exception is only logged, and no event is sent.
            Logger.e(e);
            return Optional.absent();
        }

    }

    /**
     * Each call does its own lookup, so calling both getters performs two lookups.
     */
    public Optional<String> getAdvertisingId() {
        Optional<Info> advertisingIdInfo = this.getAdvertisingIdInfo();
        return (advertisingIdInfo.isPresent()) ? Optional.of(advertisingIdInfo.get().getId()) : Optional.<String>absent();
    }

    public String getIsLimitAdTrackingEnabledString() {
        Optional<Info> advertisingIdInfo = this.getAdvertisingIdInfo();
        // Returns "true" or "false" from the limit-ad-tracking flag, or "unknown" when the info
        // could not be obtained.
        return (advertisingIdInfo.isPresent()) ? Boolean.toString(advertisingIdInfo.get().isLimitAdTrackingEnabled()) : "unknown";
    }
}
