/*
 * Static helpers for screens: percentages, MM:SS and HH:MM text for durations, reading a
 * TextView's trimmed text or hint as an Optional, lenient float parsing, and reversing or widening
 * views. parseFloat with the text extractors reads numeric input fields.
 */
package com.meltelio.android.common.gui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.meltelio.android.common.R;

import java.text.NumberFormat;
import java.text.ParseException;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * GUI-related helper code.
 */
public class GUIUtils {

    /**
     * @return the percent that "value" takes out of "total"
     */
    public static double percentage(long value, long total) {
        // Floating-point division: 1 of 3 gives 33.33...; a zero total yields 0 rather than NaN or
        // Infinity.
        return total == 0 ? 0 : value * 100d / total;
    }

    /**
     * @return the percent that "value" takes out of "total"
     */
    public static long longPercentage(long value, long total) {
        // Truncating integer division, so 2 of 3 gives 66; value * 100 must fit in a long.
        return total != 0 ? (value * 100) / total : 0;
    }

    /**
     * @return MM:SS
     */
    public static String getMinuteFormat(Duration duration) {

        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
        .minimumPrintedDigits(2).printZeroIfSupported()
        .appendMinutes().appendSeparator(":")
        .minimumPrintedDigits(2).printZeroIfSupported()
        .appendSeconds();

        // Hours are removed from the period type so they fold into minutes: 3725000 ms prints
        // 62:05; milliseconds are not printed and zeros pad, so 5 s prints 00:05.
        return new Period(duration.getMillis(), PeriodType.time().withHoursRemoved()).toString(builder.toFormatter());
    }

    /**
     * @return HH:MM
     */
    public static String getHourFormat(Duration duration) {
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
        .minimumPrintedDigits(2).printZeroIfSupported()
        .appendHours().appendSeparator(":")
        .minimumPrintedDigits(2).printZeroIfSupported()
        .appendMinutes();

        // A duration's period fills only time fields, so hours can pass 23 and seconds are
        // dropped: 25 h 30 s prints 25:00.
        return duration.toPeriod().toString(builder.toFormatter());
    }

    private static Optional<String> optionalFromPossiblyEmptyOrNull(final CharSequence text) {
        if (null == text) {
            return Optional.absent();
        }

        return Optional.fromNullable(Strings.emptyToNull(text.toString().trim()));
    }

    public static Optional<String> extractTextFromTextView(final TextView textView) {
        return optionalFromPossiblyEmptyOrNull(textView.getText());
    }

    public static Optional<String> extractTextOrHintFromTextView(final TextView textView) {
        return extractTextFromTextView(textView).or(optionalFromPossiblyEmptyOrNull(textView.getHint()));
    }

    /**
     * try to parse a string as float. if it is absent, return absent; if it can not be parsed return absent
     */
    public static Optional<Float> parseFloat(final Optional<String> str) {
        if (str.isPresent()) {
            try {
                // parse with the default locale's number format first
                final NumberFormat nf = NumberFormat.getInstance();
                // parse reads the leading number and ignores the rest, so "12abc" gives 12; a
                // comma-decimal locale reads "1,5" as 1.5.
                return Optional.of(nf.parse(str.get()).floatValue());
            } catch (ParseException pe) {
                // fall back to 'Float.parseFloat'
                try {
                    // Catches text the locale format rejects at its first character, such as
                    // "+2.5".
                    return Optional.of(Float.parseFloat(str.get()));
                } catch (NumberFormatException nfe) {
                    // not a number, return absent
                }
            }
        }
        return Optional.absent();
    }

    public static String getPercentSuffix(final Resources resources) {
        return resources.getBoolean(R.bool.space_before_percentage) ? " %" : "%";
    }

    public static void reverseViewOrder(final ViewGroup layout) {
        if (layout.getChildCount() < 2) {
            // 1 or 0 children, can't be reversed
            return;
        }

        // Children are copied first because removeAllViews empties the indexes; re-adding from the
        // end turns A, B, C into C, B, A.
        final View[] views = new View[layout.getChildCount()];
        for (int i = 0; i < views.length; ++i) {
            views[i] = layout.getChildAt(i);
        }
        layout.removeAllViews();
        for (int i = 0; i < views.length; ++i) {
            layout.addView(views[views.length - i - 1]);
        }
    }

    public static void enlargeViewClickableArea(final View view, final int dpToAdd) {
        final View parentView = (View) view.getParent();
        // Posting defers the work to a later pass on the UI thread, after layout, so getHitRect
        // reads real bounds; the parent must be a View or the cast into parentView throws.
        parentView.post(new Runnable() {
            public void run() {
                final Rect delegateArea = new Rect();
                view.getHitRect(delegateArea);
                // 10 dp at density 2.0 adds 20 px per side; each float sum is truncated into the
                // int Rect fields.
                float pxToAdd = dpToAdd * view.getResources().getDisplayMetrics().density;
                delegateArea.right += pxToAdd;
                delegateArea.bottom += pxToAdd;
                delegateArea.top -= pxToAdd;
                delegateArea.left -= pxToAdd;
                final TouchDelegate expandedArea = new TouchDelegate(delegateArea, view);
                // The parent is checked again since it may change before the runnable runs; a
                // parent holds one TouchDelegate, so a later call for a sibling replaces this one.
                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(expandedArea);
                }
            }
        });
    }

}
