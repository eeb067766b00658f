/*
 * Builds the report tabs for the current cycle. The first tab is the current trip while roaming
 * and the last seven days otherwise, followed by the current month and then one tab per trip from
 * getTripList. While roaming, the last trip in that list is dropped before the trip tabs are
 * added.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.text.format.DateFormat;
import android.widget.TabHost;

import com.meltelio.android.common.utils.BaseMobileUtils;
import com.meltelio.android.onavoid.gui.ReportWebView;
import com.meltelio.android.onavoid.gui.TripInfo;

import java.util.Date;
import java.util.List;

public class CurrentTabbedCycleReportsFragment extends TabbedCycleReportsFragment {
    
    @Override
    protected void configureTabs(FragmentTabsPagerBaseFragment.TabsAdapter tabsAdapter, TabHost tabHost) {
        // A single timestamp feeds the trip, month and trip-list queries, so all tabs use the same
        // moment.
        Date now = new Date();
        boolean showedTripTab = false;
        if (BaseMobileUtils.get(getActivity()).isRoaming()) {
            showedTripTab = true;
            // trip id -1 selects the current trip
            addTab(tabsAdapter, tabHost, "Current Trip", ReportWebView.argsForQuery(getTripWhereArguments(-1L, now)));
        } else {
            addTab(tabsAdapter, tabHost, "Last 7 Days", ReportWebView.argsForQuery(getLast7DaysWhereArguments()));
        }
        // The label is a short month name followed by a four-digit year.
        addTab(tabsAdapter, tabHost, DateFormat.format("MMM yyyy", now), ReportWebView.argsForQuery(getMonthWhereArguments(now)));
        final List<TripInfo> trips = getTripList(now);
        // The trip is removed only when the current-trip tab was added, and only if the list isn't
        // empty.
        if (showedTripTab && (trips.size() > 0)) {
            trips.remove(trips.size() - 1);
        }
        addTripTabs(tabsAdapter, tabHost, now, trips);
    }

    @Override
    protected String getMonth() {
        // This reads the clock again on its own, so around a month boundary it can name a
        // different month than the tab built in configureTabs.
        final Date now = new Date();
        return DateFormat.format("MMM yyyy", now).toString();
    }

    @Override
    protected String getReportNameForAnalytics() {
        return "Current";
    }

}
