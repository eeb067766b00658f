/*
 * Helpers that return the tail of a string: the text after the last separator, or the last N
 * characters, with absent or default handling for null input.
 */
package com.meltelio.android.common.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class StringUtils {
    public static String lastElement(String text, String separator) {
        // lastIndexOf gives -1 when the separator is missing, so the start becomes 0 and the whole
        // text is returned; a trailing separator makes the start equal the length and yields "".
        int lastIndexOf = text.lastIndexOf(separator) + 1;
        return lastIndexOf < text.length() ? text.substring(lastIndexOf) : "";
    }

    public static Optional<String> suffix(String text, int length) {
        return suffix(Optional.fromNullable(text), length);
    }

    public static Optional<String> suffix(Optional<String> text, int length) {
        Preconditions.checkArgument(length >= 0);
        if (!text.isPresent()) {
            return Optional.absent();
        }
        // Text shorter than length clamps the start to 0, so "abc" with length 5 gives "abc".
        return Optional.of(text.get().substring(Math.max(text.get().length() - length, 0)));
    }

    public static String suffix(String text, int length, String defaultValue) {
        return suffix(text, length).or(defaultValue);
    }
}
