package com.meltelio.android.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of patterns that a string is tested against. A string matches the repo when any one
 * pattern matches the whole string.
 */
public class RegexRepo {
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    /**
     * Adds a regular expression. It has to match the whole string, so "abc" does not match
     * "xabc"; use ".*abc" for that.
     */
    public RegexRepo addRegex(String regex) {
        patterns.add(Pattern.compile(regex));
        return this;
    }

    /**
     * Adds text that must equal the whole string. Regex characters in it, such as '.', have no
     * special meaning.
     */
    public RegexRepo addLiteral(String literal) {
        return addRegex(Pattern.quote(literal));
    }

    /**
     * @return true if any pattern matches the whole of {@code text}
     */
    public boolean matches(String text) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }
}
