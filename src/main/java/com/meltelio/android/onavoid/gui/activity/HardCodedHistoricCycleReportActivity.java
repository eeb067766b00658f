/*
 * Opens the historic tabbed report for the month containing today, adding the fragment only on
 * first creation so a restored instance keeps its existing one.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;

import com.meltelio.android.onavoics.R;

import java.util.Date;

public class HardCodedHistoricCycleReportActivity extends
		BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_report_activity_layout);

		if (savedInstanceState == null)
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container,
						HistoricTabbedCycleReportsFragment
								.newInstance(new Date())).commit();
	}
}
