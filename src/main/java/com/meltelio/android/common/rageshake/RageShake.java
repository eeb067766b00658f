/*
 * Listens for device shakes through seismic's ShakeDetector and reacts when two shakes come within
 * 500 ms of each other. It then captures a screenshot of the current activity, builds a BugReport
 * on the injected executor and opens RageShakeDialog with it, with the callback delivered through
 * MainThreadListeningExecutorService. Detection is set up only if the rage-shake setting is on at
 * construction time; start and stop then attach or detach the sensor listener. mCreatingReport
 * keeps a second report from starting until the dialog is launched or the build fails.
 */
package com.meltelio.android.common.rageshake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.bugreporter.BugReport;
import com.meltelio.android.common.bugreporter.BugReporter;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MainThreadListeningExecutorService;
import com.squareup.seismic.ShakeDetector;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.inject.Inject;

/**
 * Uses seismic to detect shakes and builds a bugreport dialog
 */

public class RageShake implements ShakeDetector.Listener  {

    @Inject
    CommonSettings settings;
    @Inject
    ListeningExecutorService mListenableExecutorService;
    @Inject
    BugReporter bugReporter;

    /**
     * Uptime of the previous shake, used to tell whether the next shake follows within 500 ms.
     */
    private long mLastShakeTime;
    /**
     * Length of the current run of closely spaced shakes; only the moment it reaches exactly 2
     * triggers a report.
     */
    private int mShakeCount;
    /**
     * Set when a report build starts and cleared in showDialog or onFailure.
     */
    private boolean mCreatingReport;

    /**
     * Null when rage shake was disabled at construction, in which case start and stop do nothing.
     */
    private final ShakeDetector mShakeDetector;
    private final Context mContext;

    public RageShake(Context context) {
        // Injection has to come first because settings is read just below.
        DaggerInjector.inject(this);
        mContext = context;
        if (settings.isRageShakeEnabled()) {
            mShakeDetector = new ShakeDetector(this);
        } else {
            mShakeDetector = null;
        }
    }

    public void start() {
        if (mShakeDetector != null) {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mShakeDetector.start(sensorManager);
        }
    }

    public void stop() {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    /**
     * Builds the report on the injected executor rather than on the caller's thread, then hands
     * the result to showDialog or onFailure through a main-thread executor.
     */
    private void createReport() {
        if (!mCreatingReport) {
            mCreatingReport = true;
            ListenableFuture<BugReport> reportFuture = mListenableExecutorService.submit(new Callable<BugReport>() {
                @Override
                public BugReport call() throws Exception {
                    return prepareReport();
                }
            });
            Futures.addCallback(reportFuture, new FutureCallback<BugReport>() {
                @Override
                public void onSuccess(BugReport result) {
                    showDialog(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.d("Failed to create attachments");
                    Logger.d(Arrays.toString(t.getStackTrace()));
                    // Clearing the flag lets a later shake retry; left set, a failed build would
                    // block every later report.
                    mCreatingReport = false;
                }
            }, new MainThreadListeningExecutorService());
        }

    }

    private void showDialog(BugReport report) {
        Intent intent = new Intent(mContext, RageShakeDialog.class)
                .putExtra("report", report);
        mContext.startActivity(intent);
        // The flag is reset only after the dialog activity is requested, so shakes arriving during
        // the build cannot start a duplicate report.
        mCreatingReport = false;
    }

    private BugReport prepareReport() throws Exception {
        return bugReporter.createBugReport(takeScreenshot(), mContext);
    }

    /**
     * Returns null when the context is not an Activity, so bugReporter then gets no screenshot.
     */
    private Bitmap takeScreenshot() {
        Bitmap screenShot = null;
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            View rootView = activity.getWindow().getDecorView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap tempBitmap = rootView.getDrawingCache();
            // The drawing cache bitmap belongs to the view and is discarded when caching is turned
            // off below, so an immutable copy is kept instead.
            screenShot = tempBitmap.copy(tempBitmap.getConfig(), false);
            rootView.setDrawingCacheEnabled(false);
        }
        return screenShot;
    }

    @Override
    public void hearShake() {
        long now = SystemClock.uptimeMillis();
        // Example: shakes at 1000 ms and 1300 ms give a count of 2 and trigger a report; a third
        // at 1600 ms makes it 3 and does not trigger again; a shake 600 ms after the previous one
        // resets the count to 1.
        if (now - mLastShakeTime < 500) {
            mShakeCount++;
        } else {
            mShakeCount = 1;
        }
        mLastShakeTime = now;

        if (mShakeCount == 2) {
            createReport();
        }
    }
}
