/*
 * Keeps the app's settings for compression, registration, data plans, roaming and data-plan
 * watchdogs, tips, sync timing, event ids and debug URLs, and serves many repository interfaces
 * from one singleton. Most values live in the default SharedPreferences under fixed string keys
 * and are written through the private set overloads. Others go through FileBackedPreference
 * objects that are made at each call. Data plans are stored as JSON strings and rebuilt by
 * DataPlanDeserializer; a parse failure is logged and comes back as null or an empty list. The
 * constructor records whether this is a first run before it stamps the counting start date, so
 * that order matters.
 */
package com.meltelio.android.onavoid.storage.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.client.event.EventFactoryRepositoryInterface;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.FileBackedPreference;
import com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.FacebookRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;
import com.meltelio.android.common.storage.settings.Options;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.common.utils.ArrayUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.dataplan.DataPlan;
import com.meltelio.android.onavoid.dataplan.DataPlanDeserializer;
import com.meltelio.android.onavoid.gui.Tip;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;
import com.meltelio.android.onavoid.storage.repository.interfaces.DataPlanRepositoryInterface;
import com.meltelio.android.onavoid.storage.repository.interfaces.DataPlanWatchdogRepositoryInterface;
import com.meltelio.android.onavoid.storage.repository.interfaces.RoamingWatchdogRepositoryInterface;
import com.meltelio.android.onavoid.storage.repository.interfaces.TipManagerRepositoryInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class SystemRepository implements EventFactoryRepositoryInterface,
        DebuggingRepositoryInterface, FacebookRepositoryInterface,
        RegistrationRepositoryInterface, SyncClientRepositoryInterface, CompressionRepositoryInterface, DataPlanRepositoryInterface,
        DataPlanWatchdogRepositoryInterface, RoamingWatchdogRepositoryInterface, TipManagerRepositoryInterface {

    /**
     * Fetches the instance from the object graph held by DaggerInjector instead of calling the
     * constructor.
     */
    public synchronized static SystemRepository getInstance(){
        return DaggerInjector.graph().get(SystemRepository.class);
    }

    /**
     * refreshPreferences replaces this handle. Getters that call it first read through a freshly
     * fetched handle; the others use whatever handle is current.
     */
    private SharedPreferences sp = null;
    private final Context context;
    private final Gson gson;
    /**
     * Holds the registered identity after its first lookup. It is guarded by the lock of
     * getRegisteredIdentity, and nothing in this class clears it.
     */
    private Optional<ClientIdentity> clientIdentityCache = Optional.absent();
    /**
     * Fixed at construction: true when the app.installed key was absent, which is the same key
     * that setCountingStartDate then writes.
     */
    private final boolean firstRun;

    @Inject
    public SystemRepository(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Must be read before the setCountingStartDate call below, because that call writes
        // app.installed and would make this flag always false.
        firstRun = !sp.contains("app.installed");

        // Writes the install stamp only when it is missing, so later constructions leave the first
        // value as it is.
        setCountingStartDate(new Date());
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    @Override
    public void setCompressionEnabled(boolean isActive) {
        set("compression.enabled", isActive);
    }

    @Override
    public boolean isCompressionEnabled() {
        // Fetches the preferences handle again before reading; some getters here do this and
        // others do not.
        refreshPreferences();
        return sp.getBoolean("compression.enabled", false);
    }

    @Override
    public void setShouldNotifyWhenSavingsAreOff(boolean isEnabled) {
        FileBackedPreference.shouldNotifyWhenSavingsAreOff(context).setBoolean(isEnabled);
    }
    @Override
    public boolean shouldNotifyWhenSavingsAreOff() {
        // FileBackedPreference returns an Optional, and or(true) makes an unset value mean that
        // the user should be notified.
        return FileBackedPreference.shouldNotifyWhenSavingsAreOff(context).getBoolean().or(true);
    }

    @Override
    public void setShouldExtendLocalCache(boolean isEnabled) {
        FileBackedPreference.isLocalCacheEnabled(context).setBoolean(isEnabled);
    }
    @Override
    public boolean shouldExtendLocalCache() {
        return FileBackedPreference.isLocalCacheEnabled(context).getBoolean().or(true);
    }

    @Override
    public void setProxyHost(String proxyHost) {
        set("compression.proxy.host", proxyHost);
    }

    @Override
    public String getProxyHost() {
        refreshPreferences();
        return sp.getString("compression.proxy.host", null);
    }

    @Override
    public void setProxyPort(int proxyPort) {
        set("compression.proxy.port", proxyPort);
    }

    @Override
    public int getProxyPort() {
        // Reads without refreshing the handle first. 0 comes back when no port is stored.
        return sp.getInt("compression.proxy.port", 0);
    }

    @Override
    public int getMaxCacheSizeMb() {
        // 100 MB applies until setMaxCacheSizeMb stores a value. Whether the user chose the size
        // is kept separately in a file-backed flag.
        return sp.getInt("compression.max.cache.size.mb", 100);
    }

    @Override
    public void setMaxCacheSizeMb(int value) {
        sp.edit().putInt("compression.max.cache.size.mb", value).commit();
    }

    @Override
    public boolean getMaxCacheSizeSetByUser() {
        return FileBackedPreference.maxCacheSizeSetByUser(context).getBoolean().or(false);
    }

    @Override
    public void setMaxCacheSizeSetByUser(boolean value) {
        FileBackedPreference.maxCacheSizeSetByUser(context).setBoolean(value);
    }

    @Override
    public boolean getShouldCompressOnWifi() {
        return FileBackedPreference.isVpnEnabledOnWifi(context).getBoolean().or(false);
    }

    @Override
    public void setShouldCompressOnWifi(boolean value) {
        FileBackedPreference.isVpnEnabledOnWifi(context).setBoolean(value);
    }

    @Override
    public void setIsVpnConnected(boolean value) {
        FileBackedPreference.isVpnConnected(context).setBoolean(value);
    }

    @Override
    public boolean getIsVpnConnected() {
        return FileBackedPreference.isVpnConnected(context).getBoolean().or(false);
    }

    @Override
    public void setLastVpnApprovalTime(long approvalTimeMs) {
        set("compression.vpn.approval_last_time", approvalTimeMs);
    }

    @Override
    public long getLastVpnApprovalTime() {
        // -1 means that no approval time has been stored.
        return sp.getLong("compression.vpn.approval_last_time", -1);
    }

    /**
     * Marks the identity as registered by storing registration version 2.
     */
    @Override
    public void setIdentityRegistered() {
        FileBackedPreference.registrationVersion(context).setInt(2);
    }

    /**
     * Checks if the stored registration version is at least 2.
     */
    @Override
    public boolean isIdentityRegistered() {
        // An unset version becomes 0 and so reads as unregistered; any version from 2 upward
        // counts as registered.
        return FileBackedPreference.registrationVersion(context).getInt().or(0) >= 2;
    }

    /**
     * The identity from settings, once registration is marked; it is read once and then cached.
     */
    @Override
    public synchronized Optional<ClientIdentity> getRegisteredIdentity() {
        // Checked on every call, so the cached identity is not returned while the stored
        // registration version is below 2.
        if (!isIdentityRegistered()) {
            return Optional.absent();
        }
        if (!clientIdentityCache.isPresent()) {
            // If the settings identity is null, Guava's Optional.of throws, and nothing is cached
            // in that case.
            clientIdentityCache = Optional.of(CommonSettings.getInstance().identity().get());
        }
        return clientIdentityCache;
    }

    @Override
    public void setRegisteredSpecs(AndroidSpecs specs) {
        SharedPreferences.Editor editor = sp.edit();
        // Stores the string from AndroidSpecs.toJson. getRegisteredSpecs passes the raw string, or
        // null if none was set, to AndroidSpecs.fromJson.
        editor.putString("android_specs", specs.toJson());
        editor.commit();
    }

    @Override
    public AndroidSpecs getRegisteredSpecs() {
        return AndroidSpecs.fromJson(sp.getString("android_specs", null));
    }

    @Override
    public void setShouldNotShowRegistrationDialog() {
        FileBackedPreference.shouldShowRegistrationDialog(context).setBoolean(false);
    }

    @Override
    public boolean getShouldShowRegistrationDialog() {
        return FileBackedPreference.shouldShowRegistrationDialog(context).getBoolean().or(true);
    }

    public void setShouldShowIntroductionScreen(boolean shouldShow) {
        FileBackedPreference.shouldShowIntroductionScreen(context).setBoolean(shouldShow);
    }

    public boolean getShouldShowIntroductionScreen() {
        return FileBackedPreference.shouldShowIntroductionScreen(context).getBoolean().or(true);
    }

    @Override
    public void setCountingStartDate(Date date) {
        // Guarded by the same key the constructor tests for a first run, so only the first call on
        // a fresh install writes a start date.
        if (!sp.contains("app.installed")) {
            Logger.i("Marking COUNTING_START_DATE");
            // Counting starts at the next midnight
            Calendar c = new GregorianCalendar();
            // Example: called at 15:40, the add moves the calendar to the following day and the
            // four sets clear it to 00:00:00.000 local time. The date parameter plays no part in
            // this.
            c.add(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            set("app.installed", c.getTime().getTime());
        }
    }

    public String getPrevAppVer() {
        return sp.getString("app.prev.ver", null);
    }

    public void setPrevAppVer(String appVer) {
        set("app.prev.ver", appVer);
    }

    /**
     * Falls back to the current time when the key holds no stored millis.
     */
    private Date getDateFromMillis(String key) {
        return getDateFromMillis(key, new Date());
    }

    private Date getDateFromMillis(String key, Date date) {
        long result = sp.getLong(key, -1);
        // Any negative value, including the -1 default for a missing key, yields the fallback,
        // while 0 is taken as the epoch.
        return (result >= 0 ? new Date(result) : date);
    }

    @Override
    public Date getCountingStartDate() {
        // Before any stamp exists this returns the current time, but the constructor writes a
        // stamp first.
        return getDateFromMillis("app.installed");
    }

    // DATAPLAN IMPLEMENTATION
    @Override
    public void setDomesticDataPlan(DataPlan dataPlan) {
        // setDataPlan stores this under dataplan.domestic.description.
        setDataPlan("dataplan.domestic", dataPlan);
    }

    @Override
    public DataPlan getDomesticDataPlan() {
        return getDataPlan("dataplan.domestic");
    }

    @Override
    public void setDomesticDataPlanCycleStartDay(int day) {
        set("dataplan.domestic.cycle_start_day", day);
    }

    @Override
    public int getDomesticDataPlanCycleStartDay() {
        // Day 1 is the default cycle start when none is stored.
        return sp.getInt("dataplan.domestic.cycle_start_day", 1);
    }

    @Override
    public void setRoamingDataPlan(DataPlan dataPlan) {
        setDataPlan("dataplan.roaming", dataPlan);
    }

    @Override
    public DataPlan getRoamingDataPlan() {
        return getDataPlan("dataplan.roaming");
    }

    @Override
    public Date getRoamingPlanSetupDate() {
        // Reads dataplan.roaming.setup, the key that resetRoamingPlanStartDate writes; without it
        // the current time is returned.
        return getDataPlanSetupDate("dataplan.roaming");
    }

    @Override
    public void resetRoamingPlanStartDate() {
        // Date's deprecated setters clear the hour, minute and second in local time, which moves
        // the stamp to today's 00:00:00.
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        set("dataplan.roaming.setup", now.getTime());
    }

    @Override
    public void setAvailableDomesticDataPlans(List<DataPlan> dataPlans) {
        JSONArray jsonDataPlans = new JSONArray();
        // A failure partway through keeps the plans already put, so the stored array may hold only
        // the first part of the list.
        try {
            for (int i = 0; i < dataPlans.size(); ++i) {
                // Each plan is serialized to a string and parsed again into a JSONObject, so the
                // array holds nested objects rather than quoted strings.
                jsonDataPlans.put(i, new JSONObject(dataPlans.get(i).serialize()));
            }
        } catch (Exception e) {
            Logger.w("Caught exception: " + e);
            ExceptionLogger.logException(e);
        }
        set("dataplan.available_plans", jsonDataPlans.toString());
    }

    @Override
    public List<DataPlan> getAvailableDomesticDataPlans() {
        List<DataPlan> dataPlans = new ArrayList<DataPlan>();
        try {
            // A missing key defaults to an empty JSON array, which gives an empty list.
            String strDataPlan = sp.getString("dataplan.available_plans", "[]");
            Logger.i("strDataPlan=" + strDataPlan);
            JSONArray jsonDataPlans = new JSONArray(strDataPlan);
            dataPlans = DataPlanDeserializer.deserialize(jsonDataPlans);
        } catch (Exception e) {
            Logger.w("Caught exception: " + e);
            ExceptionLogger.logException(e);
        }
        // On any parse failure, the empty list created above is returned.
        return dataPlans;
    }

    @Override
    public void setSuggestedDomesticDataPlan(DataPlan suggestedDataPlan) {
        try {
            // serialize is called twice, once for the log line and once for storage. If it throws,
            // nothing is stored and the previous suggestion stays.
            Logger.i("dataPlan.serialize()=" + suggestedDataPlan.serialize());
            set("dataplan.domestic.suggested.plan", suggestedDataPlan.serialize());
        } catch (Exception e) {
            Logger.w("Error serializing " + suggestedDataPlan.getType());
        }
    }

    @Override
    public DataPlan getSuggestedDomesticDataPlan() {
        // Returns null when nothing is stored or when the stored JSON cannot be deserialized.
        DataPlan plan = null;
        refreshPreferences();
        String serialized = sp.getString("dataplan.domestic.suggested.plan", null);
        if (serialized != null) {
            try {
                plan = DataPlanDeserializer.deserialize(new JSONObject(serialized));
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
        return plan;
    }

    @Override
    public void setSuggestedCarrierName(String carrierName) {
        set("dataplan.domestic.suggested.carrier", carrierName);
    }

    @Override
    public String getSuggestedCarrierName() {
        // Returns an empty string, not null, when no carrier name is stored.
        return sp.getString("dataplan.domestic.suggested.carrier", "");
    }

    /**
     * The .description suffix keeps the plan JSON apart from sibling keys such as .cycle_start_day
     * and .setup under the same base key.
     */
    private void setDataPlan(String baseKey, DataPlan dataPlan) {
        try {
            Logger.i("dataPlan.serialize()=" + dataPlan.serialize());
            set(baseKey + ".description", dataPlan.serialize());
        } catch (Exception e) {
            // A serialization failure is logged and reported, and any previous value stays in
            // place.
            Logger.w("Error serializing " + dataPlan.getType());
            ExceptionLogger.logException(e);
        }
    }

    private DataPlan getDataPlan(String baseKey) {
        DataPlan plan = null;

        refreshPreferences();

        String serialized = sp.getString(baseKey + ".description", null);
        if (serialized != null) {
            try {
                plan = DataPlanDeserializer.deserialize(new JSONObject(serialized));
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
        return plan;
    }

    private Date getDataPlanSetupDate(String baseKey) {
        return getDateFromMillis(baseKey + ".setup");
    }

    @Override
    public int getWarnThreshold() {
        // The default constant is not declared in this class, so it comes from one of the
        // implemented interfaces, as DEFAULT_HIGH_THRESHOLD does.
        return sp.getInt("watchdog.dataplan.low", DEFAULT_LOW_THRESHOLD);
    }

    @Override
    public void setWarnThreshold(int threshold) {
        set("watchdog.dataplan.low", threshold);
    }

    @Override
    public int getBlockThreshold() {
        return sp.getInt("watchdog.dataplan.high", DEFAULT_HIGH_THRESHOLD);
    }

    @Override
    public void setBlockThreshold(int threshold) {
        set("watchdog.dataplan.high", threshold);
    }

    @Override
    public boolean shouldBlockOnDomestic() {
        return sp.getBoolean("watchdog.dataplan.block_domestic", true);
    }

    @Override
    public void setBlockOnDomestic(boolean shouldBlock) {
        set("watchdog.dataplan.block_domestic", shouldBlock);
    }

    @Override
    public boolean shouldShowPermanentNotification(){
        // Built from a raw key string instead of a named FileBackedPreference factory; an unset
        // value reads as true.
        return new FileBackedPreference(context, "watchdog.dataplan.show_permanent_notification")
                .getBoolean().or(true);
    }

    @Override
    public void setShouldShowPermanentNotification(boolean shouldShow){
        new FileBackedPreference(context, "watchdog.dataplan.show_permanent_notification")
                .setBoolean(shouldShow);
    }

    @Override
    public void setShouldAutoDetectRoaming(boolean shouldAutoDetect) {
        new FileBackedPreference(context, "watchdog.roaming.should_auto_detect").setBoolean(shouldAutoDetect);
    }

    @Override
    public boolean getShouldAutoDetectRoaming() {
        return new FileBackedPreference(context, "watchdog.roaming.should_auto_detect").getBoolean().or(true);
    }

    @Override
    public void setShouldShowRoamingStats(boolean shouldNotify) {
        set("watchdog.roaming.should_notify", shouldNotify);
    }

    @Override
    public boolean getShouldShowRoamingStats() {
        refreshPreferences();
        return sp.getBoolean("watchdog.roaming.should_notify", true);
    }

    @Override
    public void setLastRoamingState(boolean isRoaming) {
        set("watchdog.roaming.last_roaming_state", isRoaming);
    }

    @Override
    public boolean getLastRoamingState() {
        return sp.getBoolean("watchdog.roaming.last_roaming_state", false);
    }

    @Override
    public void setLastStatsNotificationTime(long lastNotificationTime) {
        set("watchdog.roaming.last_stats_notification", lastNotificationTime);
    }

    @Override
    public long getLastStatsNotificationTime() {
        // With nothing stored this returns the current time, so the time elapsed since the last
        // notification starts at zero.
        return sp.getLong("watchdog.roaming.last_stats_notification", new Date().getTime());
    }

    @Override
    public void setLastRoamingCountryName(String countryName) {
        set("watchdog.roaming.last_roaming_country", countryName);
    }

    @Override
    public String getLastRoamingCountryName() {
        return sp.getString("watchdog.roaming.last_roaming_country", null);
    }

    private void setLastEventId(int id) {
        new FileBackedPreference(context, "event_factory.last_event_id").setInt(id);
    }
    private int getLastEventId() {
        return new FileBackedPreference(context, "event_factory.last_event_id").getInt().or(0);
    }
    @Override
    public synchronized int getNextEventId() {
        int lastEventId = getLastEventId();
        ++lastEventId;
        setLastEventId(lastEventId);
        return lastEventId;
    }

    @Override
    public boolean shouldDisplayTip(Tip tip) {
        // Keyed by the ordinal of the tip's id, so reordering that enum would attach stored flags
        // to different tips. Tips not yet shown default to true.
        return sp.getBoolean("tipsmanager.tips." + tip.tipId.ordinal(), true);
    }

    @Override
    public void markTipDisplayed(Tip tip) {
        set("tipsmanager.tips." + tip.tipId.ordinal(), false);
    }

    @Override
    public long getLastSyncTime() {
        // 0 means that no sync has been recorded.
        return sp.getLong("client.sync.last_sync_time", 0);
    }

    /**
     * Sets the last sync time
     */
    @Override
    public void setLastSyncTime(long time) {
        set("client.sync.last_sync_time", time);
    }

    /**
     * 0 means no refresh has been requested.
     */
    public long getLastStatsRefreshRequestTimestamp() {
        return sp.getLong("client.sync.last_stats_refresh_request_time", 0);
    }

    public void setLastStatsRefreshRequestTimestamp(long time) {
        set("client.sync.last_stats_refresh_request_time", time);
    }

    // DEBUGGING REPOSITORY

    private static final String Web_API_URL_DEFAULT_VALUE = "https://webapi.example";

    @Override
    public String[] getWebApiUrlOrderedHistory() {
        String arrayAsJson = sp.getString("debugging.webapi.url_history", "");
        return ArrayUtils.getArrayFromJsonOrDefaultValue(arrayAsJson, Web_API_URL_DEFAULT_VALUE, gson);
    }

    @Override
    public String getWebApiUrl() {
        // Returns the built-in default URL until setWebApiUrl stores one.
        return sp.getString("sync_client.webapi.current_url",  Web_API_URL_DEFAULT_VALUE);
    }

    @Override
    public void setWebApiUrl(String webApiUrl) {
        // Trimmed and lowercased before use, so the stored current value and the history entry are
        // the same normalized string; trim throws on a null argument.
        String s = webApiUrl.trim().toLowerCase();
        String[] orderedHistory = getWebApiUrlOrderedHistory();
        String[] updatedHistory = ArrayUtils.moveToFrontInefficient(orderedHistory, s, String.class);
        // Both keys go through one editor and are applied together in the background, unlike the
        // set helpers, which commit synchronously.
        sp.edit().
                putString("sync_client.webapi.current_url", s).
                putString("debugging.webapi.url_history", gson.toJson(updatedHistory)).
                apply();
    }

    // FACEBOOK REPOSITORY

    private static final String FB_ID_DEFAULT_VALUE = "none";

    @Override
    public String[] getFbIdOrderedHistory() {
        String arrayAsJson = sp.getString("facebook.fb_id_history", "");
        return ArrayUtils.getArrayFromJsonOrDefaultValue(arrayAsJson, FB_ID_DEFAULT_VALUE, gson);
    }

    @Override
    public void setFbId(String fbid) {
        // Normalized the same way as the web API URL before it becomes the current id and moves to
        // the front of the history.
        String s = fbid.trim().toLowerCase();
        String[] orderedHistory = getFbIdOrderedHistory();
        String[] updatedHistory = ArrayUtils.moveToFrontInefficient(orderedHistory, s, String.class);
        sp.edit().
                putString("facebook.fb_id", s).
                putString("facebook.fb_id_history", gson.toJson(updatedHistory)).
                apply();
    }

    @Override
    public Optional<String> getFbId() {
        String fbId = sp.getString("facebook.fb_id", FB_ID_DEFAULT_VALUE);
        // The sentinel default also marks absence, so an id that equals the sentinel reads back as
        // absent.
        return (fbId.equals(FB_ID_DEFAULT_VALUE)) ? Optional.<String>absent() : Optional.of(fbId);
    }

    /**
     * Each set overload commits synchronously on the calling thread and ignores the boolean that
     * commit returns.
     */
    private void set(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void set(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void set(String key, long value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void set(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void refreshPreferences() {
        // Reassigns the field to the handle that PreferenceManager returns for the context,
        // without synchronization.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Options.Option<Boolean> acceptedTermsOfService() {
        // Wraps the file-backed terms-of-service flag in an Options boolean option, making a new
        // wrapper at each call.
        return Options.makeBoolean(FileBackedPreference.acceptedTermsOfService(context));
    }
}
