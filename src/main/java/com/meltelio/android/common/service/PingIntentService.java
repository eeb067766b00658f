/*
 * Base IntentService that sends a "user_ping" event through the injected EagerEventer, describing
 * the device, app, carrier, memory, disk and ad settings. An incoming intent sends a ping when it
 * carries forceSync=true, as pingNow sends. Otherwise it sends one only when the user has accepted
 * the terms and the last successful ping is old enough. On success the send time is stored in
 * commonSettings, and isUserPingNecessary reads it on later intents. Subclasses supply a service
 * name and extra fields through getAppSpecificExtras.
 */
package com.meltelio.android.common.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.AndroidUtils;
import com.meltelio.android.common.utils.DiskUtils;
import com.meltelio.android.common.utils.FacebookUtils;
import com.meltelio.android.common.utils.GooglePlayServicesUtils;
import com.meltelio.android.common.utils.InstallUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtilsImpl;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class PingIntentService extends IntentService {
	/**
	 * Pings are normally spaced 5 hours apart, but during the first 2 days after install one is
	 * due once 55 minutes have passed.
	 */
	public static final Duration STANDARD_PING_INTERVAL = Duration.standardHours(5);
	public static final Duration EXTREME_PING_INTERVAL = Duration.standardMinutes(55);
	public static final Duration EXTREME_PING_PERIOD_AFTER_INSTALLATION = Duration.standardDays(2);

	@Inject
	EagerEventer eagerEventer;
	@Inject
	InstallUtils installUtils;
	@Inject
	CommonSettings commonSettings;
	@Inject
	GooglePlayServicesUtils googlePlayServicesUtils;

	public PingIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		// Fields must be injected before any intent is handled, since onHandleIntent reads them.
		DaggerInjector.inject(this);
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// forceSync skips every check in isUserPingNecessary, the terms-of-service one included.
		if(isUserPingNecessary() || intent.getBooleanExtra("forceSync", false)){
			Logger.i("data plan report is needed!");
			sendPing();
		}
	}

	private void sendPing(){
		MobileUtilsImpl mobileUtils = new MobileUtilsImpl(this);
		long cacheSize = DiskUtils.getDirectorySize(getCacheDir());

		String name = "user_ping";
		// ImmutableMap.Builder.put throws on a null value and build throws on a duplicate key, so
		// every value here must be non-null and app-specific extras must not reuse these key
		// names.
		ImmutableMap.Builder<String, Object> extraBuilder = ImmutableMap.<String, Object>builder()
				.put("public_id", commonSettings.identity().get().publicId)
				.put("android_id", AndroidUtils.getAndroidId(this))
				.put("locale", Locale.getDefault().toString())
				.put("timezone", TimeZone.getDefault().getID())
				.put("meltelio_app", AppConsts.getInstance().getAppNameForApi())
				.put("os_version", Build.VERSION.SDK_INT)
				.put("app_version", VersionInfo.instance().getSimpleVersion())
				.put("carrier_name", mobileUtils.getCarrierName())
				.put("carrier_id", mobileUtils.getCarrierId())
				.put("carrier_country", mobileUtils.getCarrierCountry())
				// The id itself, or "" when there is none; an Optional would be sent as an object.
				.put("attribution_id", new FacebookUtils(this).getAttributionId().or(""))
				.put("memory_usage", getMemoryUsage())
				.put("meminfo", getMemInfo())
				.put("disk_free_space", DiskUtils.getAvailableBytesOnDisk(getFilesDir()))
				.put("disk_total_space", DiskUtils.getTotalBytesOnDisk(getFilesDir()))
				.put("cache_total_space", cacheSize)
				.put("data_dir_total_space", DiskUtils.getDirectorySize(new File(getApplicationInfo().dataDir)) - cacheSize)
				.put("is_roaming", mobileUtils.isVoiceRoaming())
				.put("roaming_with_data", mobileUtils.isDataRoaming())
				.put("roaming_data_allowed", mobileUtils.isDataRoamingAllowed())
				.put("current_carrier_country",  Strings.nullToEmpty(mobileUtils.getLocalCountryName()))
				.put("current_carrier_id", mobileUtils.getCurrentCarrierId())
				.put("current_carrier_name", mobileUtils.getCurrentCarrierName())
				.put("ad_tracking_disabled", googlePlayServicesUtils.getIsLimitAdTrackingEnabledString())
				.putAll(getExperimentsExtra())
				.putAll(getAppSpecificExtras());

		// The key is added only when an advertising id is present, so it is missing from the ping
		// rather than empty.
		Optional<String> maybeAdvertisingId = googlePlayServicesUtils.getAdvertisingId();
		if (maybeAdvertisingId.isPresent()) {
			extraBuilder.put("advertising_id", maybeAdvertisingId.get());
		}

		final Map<String, ?> extra = extraBuilder.build();

		FutureCallback<Object> futureCallback = new FutureCallback<Object>() {

			@Override
			public void onSuccess(Object result) {
				// Only a successful send records the ping time; a failure leaves it unchanged, so
				// a later intent tries again.
				commonSettings.lastPingTime().set(DateTime.now());
			}

			@Override
			public void onFailure(Throwable t) {}
		};

		eagerEventer.addEvent(name, extra, Optional.of(futureCallback));
	}

	private Map<String, String> getMemInfo() {
		Map<String, String> res;
		try {
			// Each /proc/meminfo line has a name, a colon and a value, e.g. "MemTotal: 2048000 kB"
			// maps "MemTotal" to the text after the colon; split requires exactly one colon per
			// line and unique keys, and only IOException is caught here.
			String memInfo = Files.toString(new File("/proc/meminfo"), Charsets.ISO_8859_1);
			res = Splitter.on("\n").omitEmptyStrings().trimResults().withKeyValueSeparator(":").split(memInfo);
		} catch (IOException e) {
			Logger.e(e, "Failed to read /proc/meminfo");
			// On a read failure the ping still goes out, with an empty meminfo map.
			res = ImmutableMap.of();
		}

		return res;
	}

	private Map<String, Long> getMemoryUsage() {
		Map<String, Long> processes = Maps.newHashMap();
		ActivityManager am = getActivityManager();

		// Passing only this process's pid gives a one-element array; getTotalPss is in kB, so
		// multiplying by 1024 gives bytes, e.g. 51200 kB becomes 52428800.
		Debug.MemoryInfo pidMemoryInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
		processes.put(AppConsts.getInstance().getAppPackageName(), pidMemoryInfo.getTotalPss() * 1024L);
		return processes;
	}

	private ActivityManager getActivityManager() {
		return (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	}

	public static void pingNow(Context context, Class<? extends PingIntentService> intentServiceClass) {
		context.startService(new Intent(context, intentServiceClass).putExtra("forceSync", true));
	}

	/**
	 * Without accepted terms no ping is due; with no recorded ping one always is. Otherwise a ping
	 * is due if the last one is over 5 hours old, or over 55 minutes old while install was under 2
	 * days ago. Example: last ping 1 hour ago and installed yesterday gives true; the same ping
	 * age with install 3 days ago gives false.
	 */
	private boolean isUserPingNecessary(){
		if(!commonSettings.acceptedTermsOfServiceIdentifier().get().isPresent()){
			return false;
		}
		Optional<DateTime> lastPingTime = commonSettings.lastPingTime().get();
		if(lastPingTime.isPresent()){
			if(!lastPingTime.get().plus(STANDARD_PING_INTERVAL).isBeforeNow()){
				if(lastPingTime.get().plus(EXTREME_PING_INTERVAL).isBeforeNow()){
					if(installUtils.getInstallDateTime().plus(EXTREME_PING_PERIOD_AFTER_INSTALLATION).isAfterNow()){
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns an empty map, so no experiment keys are added to the ping.
	 */
	private Map<String, ?> getExperimentsExtra() {
		return ImmutableMap.of();
	}

	/**
	 * This gets added to every ping, to add things, override this.
	 * @return keys, values to add to the ping.
	 */
	protected abstract Map<String, ?> getAppSpecificExtras();

}
