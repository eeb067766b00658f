package com.meltelio.android.onavoid.gui;

import com.meltelio.android.onavoid.gui.activity.SampleTabbedCycleReportsFragment;
import com.meltelio.android.onavoid.gui.activity.TabbedCycleReportsFragment;

/**
 * Represents a sample cycle list like item
 */
public class SampleCycleListItemData extends CycleListItemData
{
	/**
	 * Constant arguments, so every instance shows the same entry.
	 */
	public SampleCycleListItemData()
	{
		super("SAMPLE MONTH", 453509120L, true, false);
	}
	
	@Override
	public TabbedCycleReportsFragment createCycleReportFragment()
	{
		// Makes the cycle report show sample data
		return new SampleTabbedCycleReportsFragment();
	}
}
