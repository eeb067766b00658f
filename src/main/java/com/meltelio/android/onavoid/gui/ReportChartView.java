package com.meltelio.android.onavoid.gui;

import android.content.Context;

/**
 * Display data in the form of a chart
 */
public class ReportChartView extends ReportWebView
{
	/**
	 * Shows report data as a chart by passing mode "CHART" to the shared report page.
	 */
	public ReportChartView(Context context, Runnable onJsLoadFinished)
	{
		super(context, "CHART", onJsLoadFinished);
	}
}
