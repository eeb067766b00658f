/*
 * Report page whose view is the inherited chart, ignoring the inflater and container passed in.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CycleReportChartFragment extends ReportFragment {

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return createChartView();
	}

}
