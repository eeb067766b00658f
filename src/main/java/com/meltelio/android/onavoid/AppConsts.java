/*
 * Constant settings for the app: help and policy URLs, feature flags, the app id, and
 * APP_SERVICES.
 */
package com.meltelio.android.onavoid;

import com.meltelio.android.common.utils.RegexRepo;

public class AppConsts {
	public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	
	public static final String SUPPORT_FORUM_URL = "http://getsatisfaction.com/example-vendor";
	public static final String TERMS_AND_CONDITIONS_URL = "http://www.vendor.example/extend_tos";
	public static final String HELP_FAQ_URL = "http://www.vendor.example/apps/android_ics_help";
	public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy_policy";
	
	public static final boolean IS_IN_BETA = false;
	
	public static final boolean IS_INTRODUCTION_SCREEN_ENABLED = true;
	public static final boolean IS_WIFI_MONITORING_ENABLED = false;
	
	/**
	 * Matches any string that begins with the given package prefix followed by a dot, for example
	 * a service class name under that prefix.
	 */
	public static final RegexRepo APP_SERVICES = new RegexRepo()
		.addRegex("^com\\.onavo\\.android\\..*");
	
	public static final String APP_ID = "com.meltelio.android.onavoics";
}
