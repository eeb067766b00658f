package com.meltelio.android.common.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;

import java.util.List;

/**
 * Paragraph wrapping that minimizes variance without splitting words,
 * i.e. without hyphenation.
 *
 */
public class WordWrapUtils {
    /**
     * Defines the minimal width of line, as a ratio of the maximal width.
     * The minimal width together with the maximal width will define all the
     * possible line widths that we will consider. The wrapping algorithm will
     * look for the best line width that minimizes the width variance between lines.
     */
    private final double WIDTH_MIN_FACTOR = 0.7;

    /**
     * Minimal number of pixels to attempt a search for better width in
     * between the maximal and minimal widths.
     */
    private final int MIN_STEP = 5;

    /**
     * Number of steps to attempt in the interval between max width and min width, if such interval exists and has at least {@link MIN_STEP} pixels
     */
    private final int NUMBER_OF_STEPS = 10;

    private List<Float> widths;
    public final int viewWidth;
    private final float spaceWidth;

    /**
     *
     * @param spaceWidth the average width of the space in pixels.
     * @param viewWidth the maximal allowed width of a line.
     * @param widths list of words' display widths.
     */
    public WordWrapUtils(float spaceWidth, int viewWidth, List<Float> widths) {

        Preconditions.checkArgument(spaceWidth >= 0);
        Preconditions.checkArgument(viewWidth > 0);

        this.spaceWidth = spaceWidth;
        this.viewWidth = viewWidth;
        this.widths = widths;
    }

    /**
     *
     * @param maxWidth in pixels.
     * @return list of line widths by which to wrap the text.
     */
    public List<Float> getLineLengthsForMaxWidth(int maxWidth) {
        List<Float> result = Lists.newArrayList();
        float runningLineWidth = 0;
        for (float nextLineWidth : widths) {
            float newLineWidth;
            // A line's first word takes no leading space. Example: spaceWidth 4, running width 30,
            // next word 20 gives 54.
            if (runningLineWidth > 0) {
                newLineWidth = runningLineWidth + spaceWidth + nextLineWidth;
            } else {
                newLineWidth = nextLineWidth;
            }
            // Words are never split, so a word wider than maxWidth still starts a line of its own.
            if (newLineWidth > maxWidth && runningLineWidth > 0) {
                result.add(runningLineWidth);
                runningLineWidth = nextLineWidth;
            } else {
                runningLineWidth = newLineWidth;
            }
        }
        // The last line is always added, so the result is never empty; an empty widths list yields
        // one line of width 0.
        result.add(runningLineWidth);
        if (Logger.SHOULD_LOG_DEBUG) {
            Logger.dfmt("maxWidth=%s, spaceWidth=%s, result=%s",
                    maxWidth, spaceWidth, new Gson().toJson(result));
        }
        return result;
    }

    /**
     *
     * @return cost for the given line lengths; that is, the sum of squares
     * of the differences between the maximal line length and all other lines.
     */
    private long widthScore(List<Float> lineLengths) {
        long result = 0;
        // Lines are measured against the longest one, so a score of 0 means all lines have equal
        // width.
        float maxLength = Ordering.natural().max(lineLengths);
        for (float nextLength : lineLengths) {
            result += (maxLength - nextLength) * (maxLength - nextLength);
        }
        return result;
    }

    /**
     *
     * @return list of all the widths in which the algorithm will attempt
     * to wrap the text, in descending order.
     */
    private List<Integer> widthOptions() {
        // Example: viewWidth 200 gives minWidth 140 and stepWidth 6, so the options are 200, 194,
        // ..., 140, eleven widths in descending order.
        int minWidth = (int) (viewWidth * WIDTH_MIN_FACTOR);
        int stepWidth = (viewWidth - minWidth) / NUMBER_OF_STEPS;
        // Narrow views get a coarser step and fewer options: viewWidth 100 gives minWidth 70, and
        // the step of 3 is raised to 5.
        if (stepWidth < MIN_STEP) {
            stepWidth = MIN_STEP;
        }
        List<Integer> result = Lists.newArrayList();
        for (int nextWidth = viewWidth; nextWidth >= minWidth; nextWidth -= stepWidth) {
            result.add(nextWidth);
        }
        return result;
    }

    public int getBestWidth() {

        // The line count at full width is the reference; any option needing more lines than this
        // is rejected.
        int maxTolerableLines = getLineLengthsForMaxWidth(viewWidth).size();

        long bestScore = Long.MAX_VALUE;
        int bestWidth = 0;

        for (int nextWidth : widthOptions()) {
            List<Float> lineLengths = getLineLengthsForMaxWidth(nextWidth);
            // Options descend from viewWidth, so once a narrower width needs more lines than the
            // full width, no narrower option is tried.
            if (lineLengths.size() > maxTolerableLines) {
                break;
            }
            long score = widthScore(lineLengths);
            // Strict comparison keeps the widest width when scores tie.
            if (score < bestScore) {
                bestScore = score;
                bestWidth = nextWidth;
            }
        }
        return bestWidth;
    }
}
