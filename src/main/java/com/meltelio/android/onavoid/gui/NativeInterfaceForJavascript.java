/*
 * Bridge object exposed to a WebView's JavaScript. Its @JavascriptInterface methods return
 * Gson-built JSON strings made from savings statistics and from VPN and network state. Other
 * methods take calls from the page to approve the VPN, share savings, report that loading finished
 * and record overview figures. initialize must be called after construction so that Dagger fills
 * eventer before shareSavings uses it. SavingStatsRetriever supplies AppSavingStats, which are
 * mapped into the nested OverviewParams and CycleStats classes; their snake_case field names
 * become the JSON keys.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.network.NetworkType;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.storage.FileBackedPreference;
import com.meltelio.android.common.utils.DrawableUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.gui.activity.PreVpnActivity;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdater;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdaterSharedPreferences;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.stats.AppSavingStats;
import com.meltelio.android.onavoid.stats.DailyStats;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.WhereArguments;
import com.meltelio.android.onavoid.utils.AppProfileUtils;
import com.meltelio.android.onavoid.utils.TimeCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class NativeInterfaceForJavascript {

    private final Context context;
    private final Activity activity;
    private static Gson gson = new Gson();
    /**
     * Days are sent as local date-time text with no zone offset.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final SavingStatsRetriever savingStatsRetriever;
    private final Runnable onLoadFinished;
    @Inject
    Eventer eventer;

    public NativeInterfaceForJavascript(Context context, Runnable onLoadFinished) {
        this.context = context;
        this.onLoadFinished = onLoadFinished;
        // activity stays null when a plain Context is passed, yet approveVpn and shareSavings both
        // use it, so those methods need an Activity-backed instance.
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.savingStatsRetriever = new SavingStatsRetriever(context);
    }

    /**
     * Returns this so construction and injection can be chained in one expression.
     */
    public NativeInterfaceForJavascript initialize() {
        DaggerInjector.inject(this);
        return this;
    }

    @JavascriptInterface
    public String getAppIconUri(String appKey) {
        Logger.dfmt("called, appKey=%s", appKey);
        // The icon goes to the page as a PNG data URI it can use directly as an image source. If
        // the PNG conversion yields null, JavaScript receives null.
        final Drawable appIcon = AppProfileUtils.getAppIcon(appKey, context);
        byte[] pngData = DrawableUtils.drawableToPng(appIcon);
        return pngData == null ? null
                : "data:image/png;base64," + Base64.encodeToString(pngData, Base64.NO_WRAP);
    }

    @JavascriptInterface
    public void approveVpn() {
        PreVpnActivity.startAndShowConfirmationImmediately(activity);
    }

    @JavascriptInterface
    public String getOverviewParamsJson() {
        List<OverviewParams.AppStats> appsInCurrentCycle = savingsStatsToAppStats(
                this.savingStatsRetriever.getCurrentCycleAppStats());
        final boolean isVpnApproved = LocalVpnService.isVpnApproved(context);
        final boolean isWifiOn = NetworkUtils.getNetworkType(context) == NetworkType.WIFI;
        // If the VPN-connected preference is not set, it is read as false.
        final boolean isVpnConnected = FileBackedPreference.isVpnConnected(context).getBoolean()
                .or(false);
        // Gson writes OverviewParams under its field names, e.g.
        // {"apps_in_current_cycle":[...],"billing_cycle_info":{"billing_cycle_start_day":1},"is_vpn_approved":true,...}.
        String result = gson.toJson(
                new OverviewParams(appsInCurrentCycle, getBillingCycleInfo(), 0, isVpnApproved,
                        isVpnConnected, isWifiOn));
        Logger.dfmt("vpnApproved=%s, wifiOn=%s, result=%s", isVpnApproved, isWifiOn, result);
        return result;
    }

    @JavascriptInterface
    public String getCycleStatsJson(String queryParametersJson) {
        // Results are cached per exact query string, so equal JSON written differently gets a
        // separate cache entry.
        String cacheKey = "js_native_api_cycle_stats_" + queryParametersJson;
        String result = (String) TimeCache.getInstance().get(cacheKey);
        if (result != null) {
            Logger.dfmt("Cached Result=%s", result);
        } else {
            WhereArguments whereArguments = gson
                    .fromJson(queryParametersJson, WhereArguments.class);
            Logger.dfmt("whereArguments=%s", whereArguments);
            final Collection<DailyStats> dailyAppStats = new SavingStatsRetriever(context)
                    .getDailyAppStats(whereArguments);
            result = gson.toJson(new CycleStats(convertDailyStats(dailyAppStats)));
            Logger.dfmt("Uncached result=%s", result);
            TimeCache.getInstance().put(cacheKey, result, 1000);
        }
        return result;
    }

    private Collection<OverviewParams.DailyStats> convertDailyStats(Collection<DailyStats> dss) {
        Collection<OverviewParams.DailyStats> result = new ArrayList<OverviewParams.DailyStats>();
        for (DailyStats ds : dss) {
            // Each day becomes its formatted date-time string plus the per-app rows for that day.
            result.add(new OverviewParams.DailyStats(dateFormat.format(ds.day),
                    savingsStatsToAppStats(ds.savings)));
        }
        return result;
    }

    private String getAppName(String appKey) {
        String appName = AppProfileUtils.getFriendlyName(appKey, context);
        // When no friendly name is found for the app key, the row is labelled "uninstalled"
        // instead of null.
        return (appName == null) ? "uninstalled" : appName;
    }

    private OverviewParams.BillingCycleInfo getBillingCycleInfo() {
        // Always reports a billing cycle that starts on day 1.
        return new OverviewParams.BillingCycleInfo(1, -1);
    }

    private List<OverviewParams.AppStats> savingsStatsToAppStats(
            Collection<AppSavingStats> appSavings) {
        List<OverviewParams.AppStats> appsInCurrentCycle = new ArrayList<OverviewParams.AppStats>();
        for (AppSavingStats s : appSavings) {
            // The package name becomes app_key, and the before and after byte counts are copied
            // unchanged.
            appsInCurrentCycle.add(new OverviewParams.AppStats(getAppName(s.packageName),
                    s.packageName, s.beforeBytes, s.afterBytes));
        }
        return appsInCurrentCycle;
    }

    @JavascriptInterface
    public void shareSavings(String baseText) {
        // Launches a share intent built from the page's text. The same text is then recorded under
        // the event name overview_page_share_app through the injected Eventer, which is why
        // initialize must have run first.
        activity.startActivity(new ShareUtils(context, CommonSettings.getInstance())
                .createSchwagIntent(baseText));
        eventer.addEvent("overview_page_share_app",
                (ImmutableMap.<String, Object>builder().put("base_text", baseText).build()));
    }

    @JavascriptInterface
    public void loadFinished() {
        // Lets the host run its own code once the page reports that loading is done; a null
        // callback is ignored.
        if (onLoadFinished != null) {
            onLoadFinished.run();
        }
    }

    @JavascriptInterface
    public void markOverviewParams(float bestAppRatio, long bytesSaved) {
        Logger.ifmt("bestAppRatio=%s, bytesSaved=%s", bestAppRatio, bytesSaved);
        // A new updater is created on every call, and both figures from the page are passed to it
        // unchanged.
        ProactiveInfoUpdater proactiveInfoUpdater = ProactiveInfoUpdaterSharedPreferences
                .create(context);
        proactiveInfoUpdater.markAppSavingsRatio(bestAppRatio);
        proactiveInfoUpdater.markSavedBytes(bytesSaved);
    }

    /**
     * Wraps the days so getCycleStatsJson returns an object with a single "stats" array instead of
     * a bare array.
     */
    static public class CycleStats {
        public final Collection<OverviewParams.DailyStats> stats;

        public CycleStats(Collection<OverviewParams.DailyStats> stats) {
            this.stats = stats;
        }
    }

    static public class OverviewParams {
        public final List<AppStats> apps_in_current_cycle;
        public final BillingCycleInfo billing_cycle_info;
        public final boolean is_vpn_approved;
        public final boolean is_vpn_connected;
        public final boolean is_wifi_on;

        public OverviewParams(List<AppStats> appsInCurrentCycle, BillingCycleInfo billingCycleInfo,
                long currentCycleTotal, boolean is_vpn_approved, boolean is_vpn_connected,
                boolean is_wifi_on) {
            this.apps_in_current_cycle = appsInCurrentCycle;
            this.billing_cycle_info = billingCycleInfo;
            this.is_vpn_approved = is_vpn_approved;
            this.is_vpn_connected = is_vpn_connected;
            this.is_wifi_on = is_wifi_on;
        }

        /**
         * day holds the dateFormat text, and apps holds the rows for that day.
         */
        static public class DailyStats {
            public final String day;
            public final List<AppStats> apps;

            public DailyStats(String day, List<AppStats> apps) {
                this.day = day;
                this.apps = apps;
            }
        }

        static public class AppStats {
            public final String name;
            public final String app_key;
            public final long b_bytes;
            public final long a_bytes;

            public AppStats(String name, String packageName, long beforeBytes, long afterBytes) {
                this.name = name;
                this.app_key = packageName;
                this.b_bytes = beforeBytes;
                this.a_bytes = afterBytes;
            }
        }

        /**
         * Only the start day is kept in a field, so it is the only value Gson writes for this
         * object.
         */
        static public class BillingCycleInfo {
            public int billing_cycle_start_day;

            public BillingCycleInfo(int billingCycleStartDay, long dataBytesCap) {
                this.billing_cycle_start_day = billingCycleStartDay;
            }
        }
    }
}
