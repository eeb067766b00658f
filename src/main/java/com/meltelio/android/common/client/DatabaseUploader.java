package com.meltelio.android.common.client;

import android.content.Context;

import com.google.common.io.Files;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.DiskUtils;
import com.meltelio.android.common.utils.Logger;

import java.io.File;

/**
 * Zips the databases folder of a package and uploads it to the web API. Meant to run on its own
 * thread; afterwards hasUploaded() and getLastError() tell how it went.
 */
public class DatabaseUploader implements Runnable {
    public static final String UPLOAD_DB_ACTION = "upload_db";

    private final Context context;
    private final String packageName;
    private volatile boolean uploaded = false;
    private volatile String lastError = null;

    public DatabaseUploader(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * POST android/v3/upload_db?package_name=... with the zip as an application/zip body.
     */
    @Override
    public void run() {
        File zipFile = null;
        try {
            File databasesDir = context.createPackageContext(packageName, 0)
                    .getDatabasePath("x").getParentFile();
            zipFile = File.createTempFile("databases", ".zip", context.getCacheDir());
            DiskUtils.zipDirectory(databasesDir, zipFile);
            byte[] zip = Files.toByteArray(zipFile);
            Logger.ifmt("uploading %d bytes of zipped databases from %s", zip.length, databasesDir);
            DaggerInjector.graph().get(WebApiClient.class)
                    .appendAndroidAction(UPLOAD_DB_ACTION)
                    .appendQuery("package_name", packageName)
                    .appendPid()
                    .addRequestHeader("Content-Type", "application/zip")
                    .setBody(zip)
                    .doBlocking("POST");
            uploaded = true;
        } catch (Exception e) {
            Logger.e(e, "failed to upload the databases");
            lastError = e.toString();
        } finally {
            if (zipFile != null && !zipFile.delete()) {
                Logger.wfmt("could not delete %s", zipFile);
            }
        }
    }

    public boolean hasUploaded() {
        return uploaded;
    }

    /**
     * The last failure, or null if there was none.
     */
    public String getLastError() {
        return lastError;
    }
}
