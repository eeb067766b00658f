package com.meltelio.android.common.client;

import android.content.Context;

import com.google.common.io.ByteStreams;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the device log (logcat -d) and uploads it to the web API. Meant to run on its own thread;
 * afterwards hasUploaded() and getLastError() tell how it went.
 */
public class LogCatUploader implements Runnable {
    public static final String UPLOAD_LOG_ACTION = "upload_log";

    private final Context context;
    private volatile boolean uploaded = false;
    private volatile String lastError = null;

    public LogCatUploader(Context context) {
        this.context = context;
    }

    /**
     * POST android/v3/upload_log with the log as a text/plain body.
     */
    @Override
    public void run() {
        try {
            byte[] log = readLogCat();
            Logger.ifmt("uploading %d bytes of log", log.length);
            DaggerInjector.graph().get(WebApiClient.class)
                    .appendAndroidAction(UPLOAD_LOG_ACTION)
                    .appendPid()
                    .addRequestHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody(log)
                    .doBlocking("POST");
            uploaded = true;
        } catch (Exception e) {
            Logger.e(e, "failed to upload the log");
            lastError = e.toString();
        }
    }

    private static byte[] readLogCat() throws IOException {
        Process process = new ProcessBuilder("logcat", "-d", "-v", "time")
                .redirectErrorStream(true)
                .start();
        InputStream input = process.getInputStream();
        try {
            return ByteStreams.toByteArray(input);
        } finally {
            input.close();
            process.destroy();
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
