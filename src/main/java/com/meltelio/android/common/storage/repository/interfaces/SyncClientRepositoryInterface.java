/*
 * Reads and writes the last sync time, and reads the web API URL.
 */
package com.meltelio.android.common.storage.repository.interfaces;

public interface SyncClientRepositoryInterface {
    long getLastSyncTime();

    void setLastSyncTime(long time);
    String getWebApiUrl();
}
