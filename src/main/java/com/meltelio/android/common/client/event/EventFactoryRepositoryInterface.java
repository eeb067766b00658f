package com.meltelio.android.common.client.event;

/**
 * Supplies event ids to 'EventFactory'.
 */
public interface EventFactoryRepositoryInterface {
	/**
	 * Returns the next event id.
	 */
	public int getNextEventId();

}
