/*
 * Base data for one row in the cycle list: a display name, a saved amount, and domestic and
 * roaming flags. Each subclass decides which report fragment opens for its row.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.onavoid.gui.activity.TabbedCycleReportsFragment;

public abstract class CycleListItemData {
    public String name;
    public long saved;
    public boolean isDomestic;
    public boolean isRoaming;

    public CycleListItemData(String name, long saved, boolean isDomestic, boolean isRoaming) {
        this.name = name;
        this.saved = saved;
        this.isDomestic = isDomestic;
        this.isRoaming = isRoaming;
    }
    
    public abstract TabbedCycleReportsFragment createCycleReportFragment();
}
