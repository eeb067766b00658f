package com.meltelio.android.onavoid.storage.repository.interfaces;

/**
 * Only increments are exposed here, with no way to read or reset the counters.
 */
public interface ServiceStatusRepositoryInterface {
	// Counts service starts, either on boot or otherwise
	public void incNumStartsOnBoot();

	public void incNumStarts();

}
