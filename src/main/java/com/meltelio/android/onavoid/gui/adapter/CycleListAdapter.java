/*
 * Builds the row data for the monthly savings cycle list. getFakeMonthlyItems returns a fixed set
 * of monthly byte counts. getMonthlyItems reads the real monthly entries from SavingStatsRetriever
 * and keeps their order. It wraps any entry not dated before the start of the current month in
 * CurrentCycleListItemData. Both lists end with one SampleCycleListItemData row.
 */
package com.meltelio.android.onavoid.gui.adapter;

import android.content.Context;

import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.onavoid.gui.CurrentCycleListItemData;
import com.meltelio.android.onavoid.gui.CycleListItemData;
import com.meltelio.android.onavoid.gui.MonthlyCycleListItemData;
import com.meltelio.android.onavoid.gui.SampleCycleListItemData;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CycleListAdapter {

    public static List<CycleListItemData> getFakeMonthlyItems() {
    	// Dates use the deprecated java.util.Date constructor, which takes the year minus 1900 and
    	// a zero-based month, so month 3 is April, and the lenient month 12 rolls over to January
    	// 2012.
    	List<CycleListItemData> items = new ArrayList<CycleListItemData>();
    	
    	// month 4
        items.add(new CurrentCycleListItemData(new MonthlyCycleListItemData(new Date(2012 - 1900, 3, 1), 452984832, true, false)));

        // month 3
        items.add(new MonthlyCycleListItemData(new Date(2012 - 1900, 2, 1), 26214400, true, false));

        // month 2
        items.add(new MonthlyCycleListItemData(new Date(2012 - 1900, 1, 1), 147849216, true, false));

        // month 1
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 12, 1), 235929600, true, true));

        // PAST CYCLES
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 11, 1), (long) (148 * 1024 * 1024), true, false));
        // Byte counts are whole MiB multiples computed in int, e.g. 133 * 1024 * 1024 = 139460608,
        // well inside int range, and then widened to long.
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 10, 1), (long) (133 * 1024 * 1024), true, false));
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 9, 1), (long) (198 * 1024 * 1024), true, false));
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 8, 1), (long) (89 * 1024 * 1024), true, true));
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 7, 1), (long) (115 * 1024 * 1024), true, true));
        items.add(new MonthlyCycleListItemData(new Date(2011 - 1900, 6, 1), (long) (153 * 1024 * 1024), true, false));

        // The sample row is added last, after all monthly rows.
        items.add(new SampleCycleListItemData());

        return items;
    }

    public static List<CycleListItemData> getMonthlyItems(Context context) {
    	SavingStatsRetriever savingStatsData = new SavingStatsRetriever(context);
    	
    	// Only the start of the current month matters here, so any entry on or after this instant
    	// is treated as the running cycle.
    	Date startOfCycle = DateUtils.startOfMonth(new Date());
    	List<MonthlyCycleListItemData> allData = savingStatsData.getMonthlyCycleListItemData();
    	List<CycleListItemData> itemsList = new ArrayList<CycleListItemData>();

    	for (MonthlyCycleListItemData item : allData) {
    		// For example, if startOfCycle is April 1 00:00, an entry dated March 1 is added as
    		// is, while one dated April 1 is not before it and gets wrapped.
    		if (item.date.before(startOfCycle))
    			itemsList.add(item);
    		else
    			itemsList.add(new CurrentCycleListItemData(item));
    	}
    	
        itemsList.add(new SampleCycleListItemData());
        return itemsList;
    }
}
