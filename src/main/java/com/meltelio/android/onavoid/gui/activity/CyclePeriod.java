package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.stats.AppSavingStats;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.stats.TotalStatsForRange;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Represents a time range, in which the current cycle, the monthly and weekly reports can exist. It contains the logic
 * for handling all of the supported reporting periods and allows to apply operations on them without conditionals.
 */
public enum CyclePeriod {
    /**
     * A week runs from midnight on its first day to the last millisecond of its last day.
     */
    Weekly {

        @Override
        public List<AppSavingStats> getAppSavingsForPeriod(SavingStatsRetriever savingStatsRetriever, int weeksBack) {
            // Wrapped in a new list so callers get their own ArrayList.
            return new ArrayList<AppSavingStats>(savingStatsRetriever.getWeeksBackCycleAppStats(weeksBack));
        }

        @Override
        public TotalStatsForRange getTotalStatsForPeriod(SavingStatsRetriever savingStatsRetriever, int weeksBack) {
            //Retrieves the reporting data for the week using the week's boundaries
            DateTime now = DateTime.now();
            // Both ends are taken from the same shifted 'now'. With weeksBack 1 on a Wednesday,
            // the range is Monday 00:00 to Sunday 23:59:59.999 of the previous week. With
            // weeksBack 0, the end is still this week's last day.
            DateTime startOfWeeksBack = now.minusWeeks(weeksBack).dayOfWeek().withMinimumValue().withTimeAtStartOfDay(),
                    endOfWeeksBack = now.minusWeeks(weeksBack).dayOfWeek().withMaximumValue()
                            .withTime(23, 59, 59, 999);
            return savingStatsRetriever.getTotalStatsForRange(startOfWeeksBack, endOfWeeksBack);
        }

        @Override
        public String getPeriodHeader(int weeksBack, Context context) {
            DateTime now = DateTime.now();
            DateTime startOfWeeksBack = now.minusWeeks(weeksBack).dayOfWeek().withMinimumValue().withTimeAtStartOfDay(),
                    endOfWeeksBack = weeksBack == 0?
                            now : //For the current week, the end of period is the current date (and time)
                            now.minusWeeks(weeksBack).dayOfWeek().withMaximumValue().withTime(23, 59,
                                    59, 999); //For a previous week, the end of period is the last millisecond in the
                                              //period's last day
            String dateFormat = context.getString(R.string.overview_header_week_format);
            // When weeksBack is 0 and today is the week's first day, start and end share a day, so
            // only one date is printed.
            return endOfWeeksBack.withTimeAtStartOfDay().equals(startOfWeeksBack)? //If the start and the end of the
                                                                                  //period fall on the same day
                    String.format("%s", endOfWeeksBack.toString(dateFormat)) : //Prints only the period's end
                    String.format("%s - %s", startOfWeeksBack.toString(dateFormat), //The regular week display:
                            endOfWeeksBack.toString(dateFormat)); //"startDate - endDate"
        }

        // Weekly and Monthly hand over to each other, so repeated calls alternate between the two.
        @Override
        public CyclePeriod getNextPeriod() {
            return Monthly;
        }

        @Override
        public DateTime getPeriodsBack(int periodsBack) {
            return DateTime.now().minusWeeks(periodsBack).dayOfWeek().withMaximumValue().withTime(23, 59,
                    59, 999);
        }
    },

    Monthly {

        @Override
        public List<AppSavingStats> getAppSavingsForPeriod(SavingStatsRetriever savingStatsRetriever, int monthsBack) {
            // The current month uses the current-cycle stats; earlier months are fetched by how
            // many months back they are.
            return monthsBack == 0?
                    new ArrayList<AppSavingStats>(savingStatsRetriever.getCurrentCycleAppStats()) :
                    new ArrayList<AppSavingStats>(savingStatsRetriever.getMonthsBackCycleAppStats(monthsBack));
        }

        @Override
        public TotalStatsForRange getTotalStatsForPeriod(SavingStatsRetriever savingStatsRetriever, int monthsBack) {
            //Retrieves the reporting data for the month using the month's boundaries (first day..last day)
            TotalStatsForRange totalStatsForRange;
            // The current month ends at 'now', not at the end of the month.
            if (monthsBack == 0) {
                //The current month's stats are calculated from its first day and up to the current date (and time)
                DateTime now = DateTime.now();
                DateTime startOfMonth = now.dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                totalStatsForRange = savingStatsRetriever.getTotalStatsForRange(startOfMonth, now);
            }

            else {
                //A previous month's stats are calculated from its first day until its last millisecond
                DateTime now = DateTime.now();
                // withMaximumValue follows the month's real length. February in a non-leap year
                // ends on the 28th at 23:59:59.999.
                DateTime startOfMonthsBack = now.minusMonths(monthsBack).dayOfMonth().withMinimumValue().
                        withTimeAtStartOfDay(),
                        endOfMonthsBack = now.minusMonths(monthsBack).dayOfMonth().withMaximumValue().
                                withTime(23, 59, 59, 999);
                totalStatsForRange = savingStatsRetriever.getTotalStatsForRange(startOfMonthsBack, endOfMonthsBack);
            }
            return totalStatsForRange;
        }

        @Override
        public String getPeriodHeader(int monthsBack, Context context) {
            // Formats the shifted current date. The format string decides which parts of it show.
            return DateTime.now().minusMonths(monthsBack).toString(context.getString(R.string.overview_header_month_format));
        }

        @Override
        public CyclePeriod getNextPeriod() {
            return Weekly;
        }

        @Override
        public DateTime getPeriodsBack(int periodsBack) {
            // Last millisecond of the month that lies periodsBack months ago.
            return DateTime.now().minusMonths(periodsBack).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
        }
    };

    /**
     * The enum's values, cached once for lookups by index
     */
    private final static CyclePeriod[] VALUES = values();

    /**
     * Gets the appropriate instance according to the provided index. In case an invalid index (e.g., -1) is
     * provided, an IllegalArgumentException is thrown
     */
    public static CyclePeriod getValue(int index) {
        // Indexes follow declaration order: 0 is Weekly and 1 is Monthly. Reordering the constants
        // changes this mapping.
        int amountOfValues = VALUES.length;
        if (index < 0 || index >= amountOfValues) {
            throw new IllegalArgumentException(String.format("%s has only %d values, but index passed is %d",
                    CyclePeriod.class.getName(), amountOfValues, index));
        }
        return VALUES[index];
    }

    //Each value implements its own logic for these
    public abstract List<AppSavingStats> getAppSavingsForPeriod(SavingStatsRetriever savingStatsRetriever, int periodsBack);
    /**
     * periodsBack counts back from the current period, which is 0.
     */
    public abstract TotalStatsForRange getTotalStatsForPeriod(SavingStatsRetriever savingStatsRetriever, int periodsBack);
    public abstract String getPeriodHeader(int periodsBack, Context context);
    public abstract CyclePeriod getNextPeriod();
    public abstract DateTime getPeriodsBack(int periodsBack);
}
