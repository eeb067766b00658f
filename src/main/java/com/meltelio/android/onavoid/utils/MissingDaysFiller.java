/*
 * Turns a date-ordered list into one entry per day across a date range and inserts filler items
 * built by a caller-supplied Helper on the days with no item. The Helper both reads each item's
 * date and creates fillers, so the class never depends on the item type.
 */
package com.meltelio.android.onavoid.utils;

import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MissingDaysFiller {

    public interface Helper<T> {
        Date extract(T t);

        T createFillerForDate(Date date);
    }

    private final LogInterface log;

    public static MissingDaysFiller create() {
        return new MissingDaysFiller(Logger.NORMAL_LOG);
    }

    public MissingDaysFiller(LogInterface logger) {
        this.log = logger;
    }

    /**
     * Assumes the list is in ascending date order. Each loop step emits exactly one entry: the
     * next item if its date is at or before the step's date, otherwise a filler. With items dated
     * day 1 and day 3 and null bounds, the output is item, filler, item. A second item on the same
     * day is emitted on the following step. An empty list is returned unchanged even when dates
     * are given.
     */
    public <T> List<T> addMissingDays(
            List<T> list, Date firstDate, Date lastDate, Helper<T> helper) {
        if (!list.isEmpty()) {
            if (firstDate == null) {
                firstDate = helper.extract(list.get(0));
            }
            if (lastDate == null) {
                // One second is added past the last item so the strict before() check still runs a
                // step for that item's day.
                lastDate = DateUtils.add(helper.extract(list.get(list.size() - 1)),
                        Calendar.SECOND, 1);
            }
            int index = 0;
            ArrayList<T> filledList = new ArrayList<T>();
            for (Date date = firstDate; date.before(lastDate); date = DateUtils.add(date,
                    Calendar.DATE, 1)) {
                if (index >= list.size()) {
                    filledList.add(helper.createFillerForDate(date));
                    log.dfmt("date=%s, using filler (no more input)", date);
                    continue;
                }
                T t = list.get(index);
                if (date.before(helper.extract(t))) {
                    filledList.add(helper.createFillerForDate(date));
                    log.dfmt("date=%s, using filler (not in input)", date);
                    continue;
                }
                filledList.add(t);
                log.dfmt("date=%s, using item=%s", date, t);
                ++index;
            }
            list = filledList;
        }
        return list;
    }
}
