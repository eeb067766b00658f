/*
 * Stores the web API URL and fb id, and reads each back as an ordered history.
 */
package com.meltelio.android.common.storage.repository.interfaces;

public interface DebuggingRepositoryInterface {
    void setWebApiUrl(String value);
    String[] getWebApiUrlOrderedHistory();

    void setFbId(String value);
    String[] getFbIdOrderedHistory();
}
