/*
 * Reads and stores the last sync time as a long.
 */
package com.meltelio.android.onavoid.storage.repository.interfaces;

public interface SyncClientRepositoryInterface {
    public long getLastSyncTime();
    public void setLastSyncTime(long lastSyncTime);
}
