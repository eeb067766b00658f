/*
 * Opens the sample tabbed report with fixed data, adding the fragment only on first creation so
 * recreation does not stack duplicates.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;

import com.meltelio.android.onavoics.R;

public class HardCodedSampleCycleReportActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_report_activity_layout);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new SampleTabbedCycleReportsFragment())
					.commit();
		}
	}
}
