/*
 * Loads the schwag HTML asset and hands it the saved byte count through window.schwag.load, e.g.
 * 1024 becomes {'bytes_saved':1024}.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;

import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;

/**
 * Displays the schwag page for the amount of bytes saved
 */
public class SchwagWebView extends MeltelioWebView
{
	public SchwagWebView(Context context)
	{
		super(context);
		loadUrl("file:///android_asset/dynamic_screens/html/schwag.html");
	}
	
	public SchwagWebView load(long bytesSaved)
	{
		final String paramsJson = "{'bytes_saved':" + bytesSaved + "}";
		runNowOrAfterPageLoad(new Runnable() { public void run()
		{
			loadUrl("javascript:window.schwag.load(" + paramsJson + ");");
		}});
		return this;
	}
}
