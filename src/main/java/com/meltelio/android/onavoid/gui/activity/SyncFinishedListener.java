/*
 * Declares a single no-argument callback, onSyncFinished, for implementers to receive.
 */
package com.meltelio.android.onavoid.gui.activity;

public interface SyncFinishedListener {
	public void onSyncFinished();
}
