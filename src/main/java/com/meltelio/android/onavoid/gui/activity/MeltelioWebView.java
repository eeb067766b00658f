/*
 * Sets up a JavaScript-enabled WebView that exposes a native bridge to pages, and holds back work
 * until the current page has finished loading. The runAfterPageLoad list also serves as a state
 * flag. A non-null list means a load is pending, so callers' runnables are queued. Null means the
 * page has loaded, so runnables run at once. onPageFinished drains the list and nulls it, while
 * onPageStarted and reload create a fresh list so later work waits for the new page. When logging
 * is enabled, page console messages go to Logger.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.gui.NativeInterfaceForJavascript;

import java.util.ArrayList;
import java.util.List;

public class MeltelioWebView extends WebView {
    /**
     * Lets the anonymous WebViewClient below call onPageLoad on this view, since inside the client
     * "this" refers to the client itself.
     */
    private final MeltelioWebView meltelioWebView = this;
    /**
     * Starts non-null so that runnables queued before the first page finishes are held rather than
     * run immediately.
     */
    private List<Runnable> runAfterPageLoad = new ArrayList<Runnable>();

    public MeltelioWebView(Context context) {
        this(context, null);
    }

    public MeltelioWebView(Context context, Runnable onJsLoadFinished) {
        super(context);
        this.setHapticFeedbackEnabled(false);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs; haptic feedback is turned off above to match.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.getSettings().setJavaScriptEnabled(true);
        // Note that this affects the UI thread, it is the rendering priority, so there's a soft
        // upper limit to it's effectiveness.
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Pages reach the bridge as "meltelio_js_api_for_android". onJsLoadFinished is null when the
        // one-argument constructor is used.
        this.addJavascriptInterface((new NativeInterfaceForJavascript(context, onJsLoadFinished)).initialize(), "meltelio_js_api_for_android");
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.dfmt("XXX runAfterPageLoad=%s", runAfterPageLoad);
                super.onPageStarted(view, url, favicon);
                // Creates a list only when the previous load already drained it, so runnables
                // still queued from before this start are kept.
                if (runAfterPageLoad == null) {
                    runAfterPageLoad = new ArrayList<Runnable>();

                }
                Logger.dfmt("YYY runAfterPageLoad=%s", runAfterPageLoad);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.dfmt("XXX runAfterPageLoad=%s", runAfterPageLoad);
                // Goes through meltelioWebView because onPageLoad belongs to the view, not to this
                // client.
                meltelioWebView.onPageLoad();
                Logger.dfmt("YYY runAfterPageLoad=%s", runAfterPageLoad);
            }
        });

        if (Logger.SHOULD_LOG) {
            this.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    String message = String.format("%s -- From %s:%s",
                            cm.message(), cm.sourceId(), cm.lineNumber());
                    // Warnings and errors are logged at their own level, then every message is
                    // also logged at debug; returning true marks the message as handled.
                    switch (cm.messageLevel()) {
                        case WARNING:
                            Logger.w(message);
                            break;
                        case ERROR:
                            Logger.efmt("%s", message);
                            break;
                        default:
                            break;
                    }
                    Logger.d(message);
                    return true;
                }
            });
        }
    }

    @Override
    public void reload() {
        Logger.dfmt("XXX runAfterPageLoad=%s", runAfterPageLoad);
        // Always replaces the list instead of checking for null, so runnables still queued are
        // dropped and new ones wait for the reloaded page.
        runAfterPageLoad = new ArrayList<Runnable>();
        Logger.dfmt("YYY runAfterPageLoad=%s", runAfterPageLoad);
        super.reload();
        Logger.dfmt("ZZZ runAfterPageLoad=%s", runAfterPageLoad);
    }

    /**
     * Runs the runnable immediately on the caller's thread when the list is null (page loaded),
     * otherwise appends it to run in onPageFinished.
     */
    protected void runNowOrAfterPageLoad(Runnable runnable) {
        if (runAfterPageLoad != null) {
            runAfterPageLoad.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs queued runnables in insertion order, then nulls the list so later runNowOrAfterPageLoad
     * calls run at once; a second finish with no start in between does nothing.
     */
    private void onPageLoad() {
        if (runAfterPageLoad == null) {
            return;
        }
        for (Runnable runnable : runAfterPageLoad) {
            runnable.run();
        }
        runAfterPageLoad = null;
    }
}
