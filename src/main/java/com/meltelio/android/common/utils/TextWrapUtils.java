/*
 * Splits text into two lines at the middle whitespace, counted by position in the list of
 * whitespace characters, after trimming and collapsing each whitespace run to one space.
 */
package com.meltelio.android.common.utils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class TextWrapUtils {

    public static CharSequence wrapToTwoLines(CharSequence input) {
        String trimmed = CharMatcher.WHITESPACE.trimAndCollapseFrom(input, ' ');
        List<Integer> allIndexes = whitespaceIndexes(trimmed);
        // With no whitespace the original input is returned unchanged, not the trimmed copy.
        if (!allIndexes.isEmpty()) {
            int middleWhitespaceIndex = getMiddlelest(allIndexes);
            input = new StringBuilder(trimmed.length())
                    .append(trimmed, 0, middleWhitespaceIndex)
                    .append('\n')
                    .append(trimmed, middleWhitespaceIndex + 1, trimmed.length());
        }
        return input;
    }

    private static <T> T getMiddlelest(List<T> l) {
        Preconditions.checkArgument(!l.isEmpty());
        // Picks the lower middle for even counts: spaces at 1, 3 and 5 pick 3, turning "a b c d"
        // into "a b\nc d"; with two spaces the first is chosen.
        int idx = (l.size() - 1) / 2;
        return l.get(idx);
    }

    private static List<Integer> whitespaceIndexes(CharSequence input) {
        List<Integer> result = Lists.newArrayList();
        for (int i = 0; i < input.length(); i++) {
            if (CharMatcher.WHITESPACE.matches(input.charAt(i))) {
                result.add(i);
            }
        }
        return result;
    }
}
