/*
 * Builds URLs for the web API on top of ServerClient's fluent request builder. Each instance
 * starts from a base URI, taken from the sync repository's web API URL when injected or passed in
 * through Factory, and immediately gets the app-wide query parameters. Callers then chain path and
 * query methods before sending the request through ServerClient. The client identity used for the
 * pid parameter is loaded on first use per instance and then cached.
 */
package com.meltelio.android.common.client;

import android.content.Context;
import android.net.Uri;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtils;
import com.meltelio.android.common.utils.MobileUtilsImpl;

import java.util.Locale;

import javax.inject.Inject;

public class WebApiClient extends ServerClient<WebApiClient> {
    public static final String STATUS = "status";
    public static final String PID_PARAM = "pid";

    private final Context context;
    private final AppConsts appConsts;
    private final CommonSettings commonSettings;
    private final MobileUtils mobileUtils;

    private final Object cachedIdentityLock = new Object();
    private ClientIdentity cachedIdentity = null;

    /**
     * Both public construction paths end here, so every instance carries the version, app name,
     * optional compression flag and network parameters before any caller-added path or query.
     */
    private WebApiClient(Context context, Eventer eventer, AppConsts appConsts,
                         CommonSettings commonSettings,Uri baseUri) {
        super(eventer, baseUri);
        this.context = context;
        this.appConsts = appConsts;
        this.commonSettings = commonSettings;
        this.mobileUtils = new MobileUtilsImpl(context);

        appendAppQueryParameters();
    }

    @Inject
    public WebApiClient(
                        Context context,
                        Eventer eventer,
                        AppConsts appConsts,
                        CommonSettings commonSettings,
                        SyncClientRepositoryInterface syncClientRepositoryInterface) {
        this(context, eventer, appConsts, commonSettings, Uri.parse(syncClientRepositoryInterface.getWebApiUrl()));
    }

    public static class Factory {
        @Inject
        Context context;
        @Inject
        Eventer eventer;
        @Inject
        AppConsts appConsts;
        @Inject
        CommonSettings commonSettings;

        /**
         * Lets callers target a base URI other than the repository's while reusing the injected
         * dependencies.
         */
        public WebApiClient create(Uri baseUri) {
            return new WebApiClient(context, eventer, appConsts, commonSettings, baseUri);
        }
    }

    private WebApiClient appendAppQueryParameters() {
        builder.appendQueryParameter("v", VersionInfo.instance().getClientVersion());
        builder.appendQueryParameter("meltelio_app", appConsts.getAppNameForApi());

        if (appConsts.shouldCompress()) {
            builder.appendQueryParameter("compression", "1");
        }

        // A failure to read the network type is logged and only drops the network parameter, so
        // construction still succeeds.
        try {
            builder.appendQueryParameter("network", NetworkUtils.getNetworkType(context).toString());
        } catch (Exception e) {
            Logger.e(e);
        }

        return this;
    }

    @Deprecated
    public WebApiClient appendAppAction(String action) {
        // Adds the segments app, v2 and the action after the base path, so action table_sync gives
        // .../app/v2/table_sync.
        return appendPath("app")
                .appendPath("v2")
                .appendPath(action);
    }

    public WebApiClient appendAndroidAction(String action) {
        return appendPath("android")
                .appendPath("v3")
                .appendPath(action);
    }

    public WebApiClient appendPid() {
        builder.appendQueryParameter(PID_PARAM, identity().publicId);
        return this;
    }

    public WebApiClient appendLocale() {
        builder.appendQueryParameter("locale", Locale.getDefault().toString());
        return this;
    }

    public WebApiClient appendOperatorCodes() {
        String codes = mobileUtils.getCarrierId();
        // Carrier ids shorter than five characters add neither parameter; otherwise the first
        // three characters become mcc and the rest become mnc, so 310260 gives mcc 310 and mnc
        // 260.
        if (codes.length() >= 5) {
            builder.appendQueryParameter("mcc", codes.substring(0, 3));
            builder.appendQueryParameter("mnc", codes.substring(3));
        }
        return this;
    }

    private ClientIdentity identity() {
        // Loads the identity from settings on first use and reuses it afterwards; the second null
        // check inside the lock stops two threads that both saw null from fetching it twice.
        if (cachedIdentity == null) {
            synchronized (cachedIdentityLock) {
                if (cachedIdentity == null) {
                    cachedIdentity = commonSettings.identity().get();
                }
            }
        }
        return cachedIdentity;
    }

    @Override
    protected WebApiClient self() {
        return this;
    }
}
