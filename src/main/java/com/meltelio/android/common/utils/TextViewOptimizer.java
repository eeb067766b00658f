/*
 * Fits a measured TextView's text to its box by simulating word wrap. It can first shrink the font
 * until the wrapped lines fit the view height, then adds equal left and right padding so the text
 * block's width matches the best wrapped width, centring it. Word widths come from a Paint built
 * from the view's current typeface and size, and go with the space width and the available width
 * into WordWrapUtils. optimize reads the measured width and height, so it must run after
 * measurement; later calls first restore the padding recorded on the first call.
 */
package com.meltelio.android.common.utils;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

public class TextViewOptimizer {
    private final TextView textView;
    private final boolean adjustFontSizeToFitHeight;
    /**
     * -1 means not yet recorded; both values are set on the first optimize call.
     */
    private int origPaddingLeft = -1;
    private int origPaddingRight = -1;

    public TextViewOptimizer(TextView textView, boolean adjustFontSizeToFitHeight) {
        this.textView = textView;
        this.adjustFontSizeToFitHeight = adjustFontSizeToFitHeight;
    }

    public void optimize() {
        Logger.dfmt("adjustFontSizeToFitHeight=%s", adjustFontSizeToFitHeight);

        if (origPaddingLeft == -1) {
            origPaddingLeft = textView.getPaddingLeft();
            origPaddingRight = textView.getPaddingRight();
        } else {
            // Restoring the original padding stops padding added by earlier calls from piling up
            // and shrinking the available width.
            textView.setPadding(origPaddingLeft, textView.getPaddingTop(),
                    origPaddingRight, textView.getPaddingBottom());
        }

        int actualWidthForText = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

        // A zero or negative width, as before layout, skips all adjustments.
        if (actualWidthForText > 0) {
            Iterable<String> words = Splitter.on(" ").omitEmptyStrings().split(textView.getText());
            WordWrapUtils wordWrapUtils = new WordWrapUtils(getPaint().measureText(" "),
                    actualWidthForText, getWordLengths(words));
            if (adjustFontSizeToFitHeight) {
                adjustFontSizeToFitHeight(wordWrapUtils);
            }

            // Rebuilt so the word widths reflect any font size change made above; words is
            // iterated again to remeasure each word.
            wordWrapUtils = new WordWrapUtils(getPaint().measureText(" "),
                    actualWidthForText, getWordLengths(words));
            adjustPaddingToFit(actualWidthForText, wordWrapUtils);
        }
    }

    private void adjustPaddingToFit(int actualWidthForText, WordWrapUtils wordWrapUtils) {
        int bestWidth = wordWrapUtils.getBestWidth();
        // Throws IllegalStateException if the wrap result is wider than the room available.
        Preconditions.checkState(bestWidth <= actualWidthForText);

        // Half the spare width goes to each side: 300 available and a best width of 240 add 30 on
        // the left and 30 on the right.
        int horizontalPadDelta = (actualWidthForText - bestWidth) / 2;
        int newPaddingLeft = textView.getPaddingLeft() + horizontalPadDelta;
        int newPaddingRight = textView.getPaddingRight() + horizontalPadDelta;

        textView.setPadding(newPaddingLeft, textView.getPaddingTop(),
                newPaddingRight, textView.getPaddingBottom());
    }

    private void adjustFontSizeToFitHeight(WordWrapUtils wordWrapUtils) {
        int requestedHeight = requestedHeight(wordWrapUtils);

        int height = textView.getHeight();
        if (height < requestedHeight) {
            int numLines = wordWrapUtils.getLineLengthsForMaxWidth(wordWrapUtils.viewWidth).size();
            // The first guess divides the inner height by the line count: height 120 with 10px top
            // and bottom padding and 4 lines gives 25px.
            float size = ((float) height - textView.getPaddingTop() - textView.getPaddingBottom()) / numLines;

            // Shrink the text until its wrapped height fits the view
            do {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                textView.measure(0, 0);
                // The line count comes from the wrapper built before resizing, so only the line
                // height changes here; the loop steps down 2px until lines × line height + padding
                // fits the height.
                requestedHeight = requestedHeight(wordWrapUtils);
                size -= 2;
            } while (height < requestedHeight);
        }
    }

    private int requestedHeight(WordWrapUtils wordWrapUtils) {
        int numLines = wordWrapUtils.getLineLengthsForMaxWidth(wordWrapUtils.viewWidth).size();

        int lineHeight = textView.getLineHeight();
        Logger.dfmt("numLines=%s", numLines);
        return numLines * lineHeight + textView.getPaddingBottom() + textView.getPaddingTop();
    }

    private List<Float> getWordLengths(Iterable<String> words) {
        Paint paint = getPaint();
        List<Float> wordLengths = Lists.newArrayList();
        for (String word : words) {
            wordLengths.add(paint.measureText(word));
        }
        return wordLengths;
    }

    private Paint getPaint() {
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        return paint;
    }
}
