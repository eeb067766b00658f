/*
 * Ping service that returns the app-specific extras the PingIntentService base class asks for, and
 * supplies an AlarmHelper that targets its hourly alarm. getAppSpecificExtras gathers the VPN
 * approval and connection state, the research opt-out, the cache and roaming settings, the savings
 * alert and extended-cache flags, and the actual HTTP cache size into an immutable map keyed by
 * snake_case names. Its two injected fields are set by the adapter before the superclass members.
 */
package com.meltelio.android.onavoid.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.service.PingIntentService;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.AlarmHelper;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheFactory;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

public class ExtendPingIntentService extends PingIntentService {
    @Inject
    CommonSettings commonSettings;
    @Inject
    SystemRepository systemRepository;

    public ExtendPingIntentService() {
        super("ExtendPingIntentService");
    }

    /**
     * Builds a helper with the same one-hour period used in RepeatingAlarmScheduler, whose
     * PendingIntent targets this service; the scheduler uses it only to cancel the alarm before
     * scheduling again.
     */
    public static AlarmHelper alarmHelper(Context context) {
        return new AlarmHelper(context,
                DateUtils.HOUR_IN_MILLIS, 0L) {

            @Override
            protected PendingIntent pendingIntent(Context context, int flags) {
                Intent intent = new Intent(context, ExtendPingIntentService.class);
                // An explicit Intent and request code 0 make each call with the same flags resolve
                // to the same PendingIntent, so cancel can find the alarm set earlier.
                return PendingIntent.getService(context, 0, intent, flags);
            }

            @Override
            protected String getTargetServiceName() {
                return ExtendPingIntentService.class.getName();
            }
        };
    }

    @Override
    protected Map<String, ?> getAppSpecificExtras() {
        Context context = getApplicationContext();
        // Stays -1 when the cache cannot be opened, which keeps a failure apart from an empty
        // cache of 0 bytes.
        long cacheSizeInBytes = -1;
        try {
            cacheSizeInBytes = HttpCacheFactory.getDefault(context).getActualSizeInBytes();
        }catch (IOException ie){
            Logger.wfmt("Failed to get the http cache instance. Error was: %s", ie);
        }
        // Guava's ImmutableMap.Builder rejects null values, so every getter below has to return a
        // non-null value or build throws.
        return new ImmutableMap.Builder<String, Object>()
                .put("is_vpn_approved", LocalVpnService.isVpnApproved(context))
                .put("is_vpn_connected", systemRepository.getIsVpnConnected())
                .put("is_opt_out_of_research", commonSettings.optOutOfResearch().get())
                .put("compression_max_cache_size_mb", systemRepository.getMaxCacheSizeMb())
                .put("is_roaming_detection_on", systemRepository.getShouldAutoDetectRoaming())
                .put("is_roaming_stats_on", systemRepository.getShouldShowRoamingStats())
                .put("is_saving_alert_on", systemRepository.shouldNotifyWhenSavingsAreOff())
                .put("is_extended_cache_on", systemRepository.shouldExtendLocalCache())
                .put("super_cache_actual_size", cacheSizeInBytes)
                .build();
    }
}
