/*
 * Base web view for the report screens: it loads the cycle_report HTML asset, then passes a JSON
 * object of parameters to the page's cycle_report.loadFromNative function. Subclasses fix the mode
 * string. The static helpers build one-entry Bundles that name a query, a 7-day sample or a month
 * sample, and load merges that Bundle with the mode.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.gui.activity.MeltelioWebView;
import com.meltelio.android.onavoid.storage.WhereArguments;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Display data either over a sampled time range or the cycle benchmark 
 */
public abstract class ReportWebView extends MeltelioWebView
{
	private static final Gson gson = new Gson();
	/**
	 * Sent as the "mode" parameter; the subclasses pass LIST or CHART.
	 */
	private final String mode;
	
	protected ReportWebView(Context context, String mode, Runnable onJsLoadFinished)
	{
		super(context, onJsLoadFinished);
		this.mode = mode;
		loadUrl("file:///android_asset/dynamic_screens/html/cycle_report.html");
	}

	public ReportWebView load(final Bundle args)
	{
		// A TreeMap keeps the JSON keys sorted; mode is put first, so a Bundle key named "mode"
		// overwrites it.
		final Map<String, Object> params = new TreeMap<String, Object>();
		params.put("mode", mode.toString());
		for (String key : args.keySet())
			params.put(key, args.getSerializable(key));
		// The map is captured and serialized only when the runnable executes.
		runNowOrAfterPageLoad(new Runnable() { public void run()
		{
			String jsonParams = gson.toJson(params);
			Logger.d("Loading jsonParams: " + jsonParams);
			loadUrl("javascript:window.cycle_report.loadFromNative(" + jsonParams + ");");
		}});
		return this;
	}
	
	private static Bundle createArgs(String key, Serializable value)
	{
		Bundle result = new Bundle();
		result.putSerializable(key, value);
		return result;
	}
	
	public static Bundle argsForQuery(WhereArguments args)
	{
		return createArgs("query_parameters", args);
	}
	
	public static Bundle argsForSample7Days()
	{
		return createArgs("sample_7_days", true);
	}
	
	public static Bundle argsForSampleMonth()
	{
		return createArgs("sample_month", true);
	}
}
