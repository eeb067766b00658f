/*
 * Declares a single sync operation that reports its outcome as a boolean.
 */
package com.meltelio.android.common.client;

public interface SyncClientInterface {
	public boolean sync();
}
