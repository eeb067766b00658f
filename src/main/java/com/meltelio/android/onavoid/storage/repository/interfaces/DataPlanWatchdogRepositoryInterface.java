/*
 * Declares the stored settings for data plan usage alerts: a warn threshold, a block threshold, a
 * permanent notification flag and whether blocking applies on domestic data.
 */
package com.meltelio.android.onavoid.storage.repository.interfaces;

public interface DataPlanWatchdogRepositoryInterface {
	/**
	 * These are the default warn and block thresholds; interface fields are implicitly public,
	 * static and final.
	 */
	static int DEFAULT_LOW_THRESHOLD = 75;
	static int DEFAULT_HIGH_THRESHOLD = 99;
	static boolean DEFAULT_BLOCK_DOMESTIC = true;

	public int getWarnThreshold();
	public void setWarnThreshold(int warnThreshold);
	public int getBlockThreshold();
	public void setBlockThreshold(int stopThreshold);
	public boolean shouldShowPermanentNotification();
	public void setShouldShowPermanentNotification(boolean shouldShowPermanentNotification);
	public boolean shouldBlockOnDomestic();
	public void setBlockOnDomestic(boolean blockOnDomestic);
}
