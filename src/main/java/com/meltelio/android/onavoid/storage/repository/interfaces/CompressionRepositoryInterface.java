/*
 * Declares paired getters and setters for compression, local cache, VPN and proxy settings.
 * CacheHelper writes the cache size in megabytes and the user-set flag here only after the cache
 * service has accepted a new size.
 */
package com.meltelio.android.onavoid.storage.repository.interfaces;

public interface CompressionRepositoryInterface {
	boolean isCompressionEnabled();
	void setCompressionEnabled(boolean compressionEnabled);

	boolean getShouldCompressOnWifi();
	void setShouldCompressOnWifi(boolean b);
	
	boolean shouldExtendLocalCache();
	void setShouldExtendLocalCache(boolean b);
	
	boolean shouldNotifyWhenSavingsAreOff();
	void setShouldNotifyWhenSavingsAreOff(boolean newValue);
	
	long getLastVpnApprovalTime();
	void setLastVpnApprovalTime(long lastVpnApprovalTime);

	boolean getIsVpnConnected();
	void setIsVpnConnected(boolean isVpnConnected);
	
	int getMaxCacheSizeMb();
	void setMaxCacheSizeMb(int cacheSize);
	
	boolean getMaxCacheSizeSetByUser();
	void setMaxCacheSizeSetByUser(boolean setByUser);

	String getProxyHost();
	void setProxyHost(String proxyHost);
	
	int getProxyPort();
	void setProxyPort(int proxyPort);

}
