/*
 * Template helpers for text with [[name]] placeholders: they substitute values from a map, list
 * the placeholder names, or check that every name belongs to an allowed set.
 */
package com.meltelio.android.common.utils;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    /**
     * The reluctant match means "[[a]] and [[b]]" yields two tokens, a and b, rather than one
     * spanning both.
     */
    private static final Pattern tokenPattern = Pattern.compile("\\[\\[(.+?)\\]\\]");

    public static String formatStringWithTokens(String text, Map<String, String> replacements)
            throws IllegalArgumentException {

        Matcher matcher = tokenPattern.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String key = matcher.group(1);
            if (!replacements.containsKey(key)) {
                throw new IllegalArgumentException("Unknown token " + key);
            }

            // Replacing with "" and then appending the raw value keeps any $ or backslash in a
            // value from being read as a group reference.
            matcher.appendReplacement(sb, "");
            // A key mapped to null appends the text "null".
            sb.append(replacements.get(key));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static List<String> getTokens(String text) {
        List<String> tokens = Lists.newArrayList();
        Matcher matcher = tokenPattern.matcher(text);
        while (matcher.find()) {
            String key = matcher.group(1);
            tokens.add(key);
        }
        return tokens;
    }

    /**
     * Returns true when the text has no tokens; a repeated token is checked each time it appears.
     */
    public static boolean verifyTokens(String text, Set<String> tokens) {
        List<String> tokensInText = getTokens(text);
        for (String s : tokensInText) {
            if (!tokens.contains(s)) {
                return false;
            }
        }
        return true;
    }


}
