/*
 * Web view that loads the bundled vpn_not_approved.html asset when it is constructed.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;

import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;

public class VpnNotApprovedWebView extends MeltelioWebView {
	public VpnNotApprovedWebView(Context context) {
		super(context);
		loadUrl("file:///android_asset/dynamic_screens/html/vpn_not_approved.html");
	}
}
