/*
 * Declares stored roaming watchdog state: whether roaming is detected automatically, the last
 * roaming state and country name, whether roaming stats are shown, and when a stats notification
 * was last sent.
 */
package com.meltelio.android.onavoid.storage.repository.interfaces;

public interface RoamingWatchdogRepositoryInterface {

	public boolean getShouldAutoDetectRoaming();
	public void setShouldAutoDetectRoaming(boolean b);
	public boolean getLastRoamingState();
	public void setLastRoamingState(boolean newState);
	public boolean getShouldShowRoamingStats();
	public void setShouldShowRoamingStats(boolean shouldShowRoamingStats);
	public String getLastRoamingCountryName();
	public void setLastRoamingCountryName(String lastRoamingCountryName);
	public long getLastStatsNotificationTime();
	public void setLastStatsNotificationTime(long lastStatsNotificationTime);

}
