/*
 * Web view that loads the bundled tips.html asset when it is constructed.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;

import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;

/**
 * Displays onavoid's HTML tips
 */
public class TipsWebView extends MeltelioWebView
{
	public TipsWebView(Context context)
	{
		super(context);
		loadUrl("file:///android_asset/dynamic_screens/html/tips.html");
	}
}
