/*
 * Hosts the current cycle's tabbed reports; the fragment is added only on first creation, because
 * a restored state already brings it back.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;

import com.meltelio.android.onavoics.R;

public class CycleReportActivity extends
		BaseFragmentActivity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_report_activity_layout);

		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new CurrentTabbedCycleReportsFragment())
					.commit();	
	}

}
