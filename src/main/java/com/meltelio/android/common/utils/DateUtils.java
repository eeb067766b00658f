package com.meltelio.android.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the default time zone. Every method returns a new Date and leaves its
 * argument unchanged.
 */
public class DateUtils {
    /**
     * @param field a {@link Calendar} field, e.g. {@link Calendar#DAY_OF_MONTH}
     * @return {@code date} moved by {@code amount} units of {@code field}; a negative amount moves
     * it back
     */
    public static Date add(Date date, int field, int amount) {
        Calendar calendar = toCalendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * @return midnight at the start of the day holding {@code date}
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = toCalendar(date);
        clearTimeOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return midnight at the start of the first day of the month holding {@code date}
     */
    public static Date startOfMonth(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTimeOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * Parses {@code text} with {@code format}. A DateFormat is not thread safe, so the parse holds
     * the format's lock, which lets callers share one format between threads.
     *
     * @throws IllegalArgumentException if the text cannot be parsed
     */
    public static Date parseDate(DateFormat format, String text) {
        synchronized (format) {
            try {
                return format.parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Cannot parse date '" + text + "'", e);
            }
        }
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
