package com.meltelio.android.common.utils;

import android.content.res.Resources;

import com.meltelio.android.common.R;

import javax.inject.Inject;

/**
 * Formats byte counts for display in B, KB, MB or GB, with 1 KB being 1024 bytes. The unit is the
 * largest one that the amount reaches, and the suffixes come from the string resources.
 */
public class SizeFormatter {
    /**
     * Chooses the suffix for amounts under 1 KB: "B" in Short mode, "Bytes" in Long mode. The other
     * units have one suffix each.
     */
    public enum SuffixMode {
        Short,
        Long
    }

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    private final Resources resources;
    private SuffixMode suffixMode = SuffixMode.Long;

    @Inject
    public SizeFormatter(Resources resources) {
        this.resources = resources;
    }

    /**
     * Applies to every later call on this instance.
     */
    public void setSuffixMode(SuffixMode suffixMode) {
        this.suffixMode = suffixMode;
    }

    /**
     * Bytes are shown whole and larger units with one decimal, e.g. 1536 gives "1.5 KB" and 500
     * gives "500 Bytes".
     */
    public String legacyFormat(long bytes) {
        if (bytes < 0) {
            return "-" + legacyFormat(-bytes);
        }
        long unit = unitFor(bytes);
        String amount = unit == 1
                ? Long.toString(bytes)
                : String.format("%.1f", (double) bytes / unit);
        return amount + " " + suffixFor(unit);
    }

    /**
     * Shows a whole number of the unit, rounded up, e.g. 1536 gives "2 KB" and 1 MB plus one byte
     * gives "2 MB". Negative amounts are rounded away from zero.
     */
    public String formatRoundingUp(long bytes) {
        if (bytes < 0) {
            return "-" + formatRoundingUp(-bytes);
        }
        long unit = unitFor(bytes);
        long amount = bytes / unit + (bytes % unit == 0 ? 0 : 1);
        return amount + " " + suffixFor(unit);
    }

    private static long unitFor(long bytes) {
        if (bytes >= GB) {
            return GB;
        } else if (bytes >= MB) {
            return MB;
        } else if (bytes >= KB) {
            return KB;
        }
        return 1;
    }

    private String suffixFor(long unit) {
        if (unit == GB) {
            return resources.getString(R.string.gb_suffix);
        } else if (unit == MB) {
            return resources.getString(R.string.mb_suffix);
        } else if (unit == KB) {
            return resources.getString(R.string.kb_suffix);
        }
        return resources.getString(suffixMode == SuffixMode.Short
                ? R.string.bytes_suffix_short : R.string.bytes_suffix_long);
    }
}
