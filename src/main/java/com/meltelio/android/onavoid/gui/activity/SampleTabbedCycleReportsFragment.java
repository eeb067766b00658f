/*
 * Supplies two sample tabs, 7 days and a month, to the tabbed cycle report base class, with fixed
 * strings for the month label and the analytics report name.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.widget.TabHost;

import com.meltelio.android.onavoid.gui.ReportWebView;

public class SampleTabbedCycleReportsFragment extends TabbedCycleReportsFragment {
    
    @Override
    protected void configureTabs(FragmentTabsPagerBaseFragment.TabsAdapter mTabsAdapter, TabHost mTabHost) {
        addTab(mTabsAdapter, mTabHost, "Sample 7 Days", ReportWebView.argsForSample7Days());
        addTab(mTabsAdapter, mTabHost, "Sample Month", ReportWebView.argsForSampleMonth());
    }

    @Override
    protected String getMonth() {
        return "Sample Month";
    }

    @Override
    protected String getReportNameForAnalytics() {
        return "Sample";
    }
}
