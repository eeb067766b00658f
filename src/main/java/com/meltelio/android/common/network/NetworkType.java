package com.meltelio.android.common.network;

/**
 * Currently only MOBILE and WIFI are considered actual network types.
 * All other network types from {@link android.net.ConnectivityManager} are considered UNKNOWN.
 */

public enum NetworkType {
	/**
	 * Any connection type other than these two is reported as UNKNOWN, the same value used when
	 * there is no active network at all.
	 */
	MOBILE, WIFI, UNKNOWN
}
