package com.meltelio.android.onavoid.gui;

import android.content.Context;

/**
 * Display data in the form of a list
 */
public class ReportAppListView extends ReportWebView
{
	/**
	 * Shows report data as a list by passing mode "LIST" to the shared report page.
	 */
	public ReportAppListView(Context context, Runnable onJsLoadFinished)
	{
		super(context, "LIST", onJsLoadFinished);
	}
}
