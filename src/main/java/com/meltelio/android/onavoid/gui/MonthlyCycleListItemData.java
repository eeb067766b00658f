/*
 * List row for a past month. Its display name is the month and year in upper case, and choosing
 * the row opens a historic report fragment for that date.
 */
package com.meltelio.android.onavoid.gui;

import android.text.format.DateFormat;

import com.meltelio.android.onavoid.gui.activity.HistoricTabbedCycleReportsFragment;
import com.meltelio.android.onavoid.gui.activity.TabbedCycleReportsFragment;

import java.util.Date;

public class MonthlyCycleListItemData extends CycleListItemData {

    public final Date date;

    public MonthlyCycleListItemData(Date date, long saved, boolean isDomestic, boolean isRoaming) {
        super(formatDate(date), saved, isDomestic, isRoaming);
        this.date = date;
    }

    @Override
    public String toString() {
        // toString gives the compact numeric month and year, unlike the spelled-out name the row
        // shows.
        return DateFormat.format("MM/yyyy", date).toString();
    }

    private static String formatDate(Date date) {
        // DateFormat spells the month name in the default locale, and toUpperCase also uses the
        // default locale.
        return DateFormat.format("MMMM yyyy", date).toString().toUpperCase();
    }

    @Override
    public TabbedCycleReportsFragment createCycleReportFragment() {
        return HistoricTabbedCycleReportsFragment.newInstance(date);
    }

}
