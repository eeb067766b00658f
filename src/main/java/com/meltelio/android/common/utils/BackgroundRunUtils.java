package com.meltelio.android.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs work off the main thread while a progress dialog covers the activity.
 */
public class BackgroundRunUtils {

    private BackgroundRunUtils() {
    }

    /**
     * Shows a non-cancelable progress dialog, runs backgroundTask on the shared cached pool, then on
     * the main thread dismisses the dialog and runs onDone. If backgroundTask throws, the dialog is
     * still dismissed but onDone does not run.
     */
    public static void runWithProgressDialog(final Activity activity, String title, String message,
                                             final Runnable backgroundTask, final Runnable onDone) {
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        MeltelioExecutors.CACHED_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    backgroundTask.run();
                    succeeded = true;
                } finally {
                    final boolean runOnDone = succeeded;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (runOnDone) {
                                onDone.run();
                            }
                        }
                    });
                }
            }
        });
    }
}
