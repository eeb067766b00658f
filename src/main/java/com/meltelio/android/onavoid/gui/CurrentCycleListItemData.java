/*
 * List row for the billing cycle in progress. It copies the name, the saved amount and the network
 * flags from another row, and it opens a new current-cycle report fragment when chosen.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.onavoid.gui.activity.CurrentTabbedCycleReportsFragment;
import com.meltelio.android.onavoid.gui.activity.TabbedCycleReportsFragment;

public class CurrentCycleListItemData extends CycleListItemData {

    public CurrentCycleListItemData(CycleListItemData source) {
        super(source.name, source.saved, source.isDomestic, source.isRoaming);
    }

    @Override
    public TabbedCycleReportsFragment createCycleReportFragment() {
        return new CurrentTabbedCycleReportsFragment();
    }
}
