/*
 * Tabbed report for one past month, chosen by a date. newInstance puts the date into the fragment
 * arguments, and onCreate reads it back into pointInMonth. configureTabs then adds a month tab,
 * queried through getMonthWhereArguments, followed by that month's trip tabs. Create it only
 * through newInstance, because onCreate throws when the arguments or the date are missing.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TabHost;

import com.google.common.base.Preconditions;
import com.meltelio.android.onavoid.gui.ReportWebView;

import java.util.Date;

public class HistoricTabbedCycleReportsFragment extends
		TabbedCycleReportsFragment {

	private static final String POINT_IN_MONTH_DATE_EXTRA = "PointInMonthExtra";
	private Date pointInMonth = null;

	public static HistoricTabbedCycleReportsFragment newInstance(Date date) {
		HistoricTabbedCycleReportsFragment result = new HistoricTabbedCycleReportsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(POINT_IN_MONTH_DATE_EXTRA, date);
		result.setArguments(bundle);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments survive recreation, so the date is read again on every onCreate and fails
		// fast if it is absent.
		pointInMonth = (Date) Preconditions.checkNotNull(Preconditions.checkNotNull(getArguments()).getSerializable(
                    POINT_IN_MONTH_DATE_EXTRA));
	}

	@Override
	protected void configureTabs(FragmentTabsPagerBaseFragment.TabsAdapter tabsAdapter, TabHost tabHost) {
		// The tab label is the abbreviated month and four-digit year, the same text that getMonth
		// returns.
		addTab(tabsAdapter, tabHost, DateFormat.format("MMM yyyy", pointInMonth),
						ReportWebView.argsForQuery(getMonthWhereArguments(pointInMonth)));

		addTripTabs(tabsAdapter, tabHost, pointInMonth, getTripList(pointInMonth));
	}

	@Override
	protected String getMonth() {
		return DateFormat.format("MMM yyyy", pointInMonth).toString();
	}

	@Override
	protected String getReportNameForAnalytics() {
		return "Historic";
	}
}
