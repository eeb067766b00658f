/*
 * Web view that shows the bundled overview page; load() asks the page's script to fetch its data,
 * waiting for the page to finish loading first if needed.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;

import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;

public class OverviewWebView extends MeltelioWebView {
    public OverviewWebView(Activity activity) {
        super(activity);
        loadUrl("file:///android_asset/dynamic_screens/html/overview.html");
    }

    public OverviewWebView load() {
        runNowOrAfterPageLoad(new Runnable() {
            @Override
            public void run() {
                // A javascript: URL runs the script in the already loaded page.
                loadUrl("javascript:window.overview.loadFromNative()");
            }
        });
        return this;
    }
}
