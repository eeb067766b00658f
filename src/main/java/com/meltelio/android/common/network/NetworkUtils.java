/*
 * Classifies the device's active connection as WIFI, MOBILE or UNKNOWN. It asks
 * ConnectivityManager for the active NetworkInfo and wraps it in a Guava Optional, so having no
 * active network also yields UNKNOWN.
 */
package com.meltelio.android.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Optional;

public class NetworkUtils {

	public static NetworkType getNetworkType(Context context){
		Optional<NetworkInfo> networkInfo = getActiveNetworkInfo(context);
		if(!networkInfo.isPresent()){
			return NetworkType.UNKNOWN;
		} else if(networkInfo.get().getType() == ConnectivityManager.TYPE_WIFI){
			return NetworkType.WIFI;
		} else if(networkInfo.get().getType() == ConnectivityManager.TYPE_MOBILE){
			return NetworkType.MOBILE;
		}
		// Connection types other than wifi and mobile fall back to UNKNOWN as well.
		return NetworkType.UNKNOWN;
	}

	public static Optional<NetworkInfo> getActiveNetworkInfo(Context context){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; fromNullable turns that
		// into an absent Optional.
		Optional<NetworkInfo> networkInfo = Optional.fromNullable(connManager.getActiveNetworkInfo());
		return networkInfo;
	}
}
