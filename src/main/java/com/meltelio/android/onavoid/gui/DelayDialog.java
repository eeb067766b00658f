/*
 * Shows a spinning progress dialog that the user cannot cancel, waits a set time, then closes it
 * on the UI thread and runs an optional callback. show starts a Timer whose task calls dismiss
 * once the delay ends. dismiss can also be called before that, and the dismissed flag stops a
 * later call from closing the dialog or running the callback a second time.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.meltelio.android.onavoics.R;

import java.util.Timer;
import java.util.TimerTask;

public class DelayDialog {

    private final Activity activity;
    private final CharSequence title;
    private final CharSequence message;
    private final Runnable endCallback;
    private final ProgressDialog pd;
    /**
     * Set before the UI work is posted, so a second call does nothing; for example, the timer
     * firing after a manual dismiss.
     */
    private boolean dismissed = false;

    public DelayDialog(Activity activity, int titleResource, int messageResource, Runnable endCallback) {
        this.activity = activity;
        this.title = activity.getString(titleResource);
        this.message = activity.getString(messageResource);
        this.endCallback = endCallback;
        // The resource-based constructor uses the device default dark theme, while the text-based
        // constructor uses NuxDialogStyle.
        this.pd = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    public DelayDialog(Activity activity, CharSequence title, CharSequence message, Runnable endCallback) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.endCallback = endCallback;
        this.pd = new ProgressDialog(activity, R.style.NuxDialogStyle);
    }

    public void dismiss() {
        if (!this.dismissed) {
            this.dismissed = true;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each step has its own try block, so a failure while closing the dialog still
                    // lets the callback run. Exceptions from either step are dropped silently.
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                    }
                    try {
                        if (endCallback != null) {
                            endCallback.run();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public DelayDialog show(long delay) {
        this.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.pd.setIndeterminate(true);
        this.pd.setCancelable(false);
        this.pd.setTitle(this.title);
        this.pd.setMessage(this.message);
        this.pd.show();

        // The task cancels its own Timer so the timer thread ends after this single run. The delay
        // is in milliseconds, as Timer.schedule expects.
        final Timer spideyTimer = new Timer();
        spideyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                spideyTimer.cancel();
                dismiss();
            }
        }, delay);
        // Returns this so the caller can keep the handle and dismiss the dialog early.
        return this;
    }
}
