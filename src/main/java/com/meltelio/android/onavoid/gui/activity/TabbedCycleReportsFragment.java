package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.ReportWebView;
import com.meltelio.android.onavoid.gui.TripInfo;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.WhereArguments;
import com.meltelio.android.onavoid.utils.TabletUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A fragment which displays reports for a single cycle by tab.
 *
 */
public abstract class TabbedCycleReportsFragment extends FragmentTabsPagerBaseFragment implements SyncFinishedListener {
    /**
     * Null until onCreate injects it. It is used by the tab-change runnable.
     */
    @Inject Eventer eventer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Super runs before injection here, so eventer is null until this line returns.
		DaggerInjector.inject(this);
	}
	
	@Override
	public void onSyncFinished() {
		
	}
	
	protected void addTab(TabsAdapter tabAdapter, TabHost tabHost, CharSequence label, Bundle args) {
		// Example: "Trip Mar 01-07" becomes "trip_mar_01-07". Labels differing only in case or
		// spacing give the same id.
		String tabId = label.toString().trim().toLowerCase().replaceAll("\\s+", "_");
		Logger.ifmt("addTab '%s' with %s", tabId, args);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId).setIndicator(label);
		tabAdapter.addTab(tabSpec, ReportFragment.class, args);
		
		TabWidget tabWidget = tabHost.getTabWidget();
		// Background colours are set on phones only; tablets keep the theme's.
		if (!TabletUtils.isTablet(getActivity())) {
			tabHost.setBackgroundColor(getResources().getColor(R.color.fragment_tabs_pager_bg_color));
			tabWidget.setBackgroundColor(getResources().getColor(R.color.fragment_tabs_pager_bg_color));		
		}

		/*
		 * XXX This is HORROROUS but it works and allows to set the tab's text color
		 * Do not do this at home...
		 */
		int lastTabIndex = tabWidget.getChildCount() - 1;
		// Only the newly added tab is styled, as it is the widget's last child. This relies on the
		// indicator holding a TextView with android.R.id.title.
		TextView tv = (TextView) tabWidget.getChildAt(lastTabIndex).findViewById(android.R.id.title); 
		tv.setTextColor(getResources().getColor(R.color.fragment_tabs_pager_text_color));
	}
	
	/**
	 * Creates a SavingsStatsRetriever
	 * @return a retriever of saving statistics
	 */
	protected SavingStatsRetriever getSavingStatsRetriever() {
		return new SavingStatsRetriever(getActivity());
	}
	
	/**
	 * @return where arguments for the last 7 days
	 */
	protected WhereArguments getLast7DaysWhereArguments() {
		Date now = new Date();
		// Example: at 15:00 on the 10th, the range runs from the 4th at 00:00 to the 11th at
		// 00:00. That is seven whole days including today.
		Date tomorrowStart = DateUtils.add(DateUtils.startOfDay(now), Calendar.DAY_OF_MONTH, 1);
		Date sevenDaysAgo = DateUtils.add(tomorrowStart, Calendar.DAY_OF_MONTH, -7);
		return getSavingStatsRetriever().getWhereArgumentsForRange(sevenDaysAgo, tomorrowStart);
	}

    /**
     * Month value sent with each reports_details_page event.
     */
    abstract protected String getMonth();
	/**
	 * @return where arguments for the cycle representing {@code somePointInMonth}
	 */
	protected WhereArguments getMonthWhereArguments(Date somePointInMonth) {
		// Any date in a month gives its first day; the range ends at the first day of the next
		// month.
		Date monthStart = DateUtils.startOfMonth(somePointInMonth);
		Date monthEnd = DateUtils.add(monthStart, Calendar.MONTH, 1);
		return getSavingStatsRetriever().getWhereArgumentsForRange(monthStart, monthEnd);
	}

	/**
	 * @return roaming where arguments for the cycle representing {@code somePointInMonth}
	 */
	protected WhereArguments getRoamingMonthWhereArguments(Date somePointInMonth) {
		Date monthStart = DateUtils.startOfMonth(somePointInMonth);
		Date monthEnd = DateUtils.add(monthStart, Calendar.MONTH, 1);
		return getSavingStatsRetriever().getWhereArgumentsForRoamingRange(monthStart, monthEnd);
	}
	
	/**
	 * Returns arguments to query for a single trip report for the current month
	 * @param tripID the trip ID
	 * @param somePointInMonth a date inside the month
	 * @return a {@link WhereArguments} representing the query
	 */
	protected WhereArguments getTripWhereArguments(long tripID, Date somePointInMonth) {
		Date monthStart = DateUtils.startOfMonth(somePointInMonth);
		Date monthEnd = DateUtils.add(monthStart, Calendar.MONTH, 1);
		return getSavingStatsRetriever().getWhereArgumentsForTrip(tripID, monthStart, monthEnd);
		
	}

    /**
     * Report name sent with each reports_details_page event.
     */
    protected abstract String getReportNameForAnalytics();
	/**
	 * Retrieves a list of {@link TripInfo} for the current month.
	 * @param pointInMonth a date inside the month.
	 * @return a {@link List<TripInfo>} representing the query
	 */
	protected List<TripInfo> getTripList(Date pointInMonth) {
		// Roaming trips only, in the month containing pointInMonth.
		WhereArguments args = getRoamingMonthWhereArguments(pointInMonth);
		SavingStatsRetriever retriever = new SavingStatsRetriever(getActivity());
		return retriever.getRoamingTrips(args);
	}
	
	/**
	 * Adds tabs for trips list
	 * @param tabsAdapter a {@link TabsAdapter}
	 * @param tabHost a TabHost
	 * @param pointInMonth a date inside the month
	 * @param trips a {@link List<TripInfo>}
	 */
	protected void addTripTabs(TabsAdapter tabsAdapter, TabHost tabHost, Date pointInMonth, List<TripInfo> trips) {
		Logger.dfmt("Adding %s tabs for roaming trips", trips.size());
		for (TripInfo trip : trips) {
			// Example label: "trip Mar 03-09". The month is taken from pointInMonth, and the days
			// from the trip.
			String label = String.format(
					"trip %s %s-%s", 
					android.text.format.DateFormat.format("MMM", pointInMonth),
					android.text.format.DateFormat.format("dd", trip.minDate), 
					android.text.format.DateFormat.format("dd", trip.maxDate));
			addTab(tabsAdapter, tabHost, label, ReportWebView.argsForQuery(getTripWhereArguments(trip.tripID, pointInMonth)));
		}
	}


	/**
	 * Time of the last tab change or resume (unit: ms)
	 */
	private long lastChangeTimeStamp;


	@Override
	public void onResume() {
		super.onResume();
		// Starts timing the tab shown on resume.
		lastChangeTimeStamp = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Logs time on the current tab before leaving and resets the start time.
		mTabAboutToChangeRunnable.run();
	}

	/**
	 * Shared by tab changes and onPause. getCurrentTabTag is read when it runs, so it must run
	 * while the tab being left is still current.
	 */
	private final Runnable mTabAboutToChangeRunnable = new Runnable() {
		@Override
		public void run() {
			final long now = System.currentTimeMillis();
			// Example: resumed at 10000 ms, tab change at 13500 ms logs time_spent_ms 3500, and
			// 13500 becomes the new start.
			long delta =  now - lastChangeTimeStamp;
			lastChangeTimeStamp = now;

			eventer.addEvent(
					"reports_details_page",
					ImmutableMap.<String, Object>of(
						"month", getMonth(),
						"time_spent_ms", delta,
						"tab", getCurrentTabTag(),
                            "report_name", getReportNameForAnalytics()));
		}
	};

	@Override
	protected Runnable getTabAboutToChangeRunnable() {
		return mTabAboutToChangeRunnable;
	}
}
