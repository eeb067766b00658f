package com.meltelio.android.common.utils;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Array helpers: one moves an item to the front of an array, and the other reads a JSON string
 * array or falls back to a single default value.
 */
public class ArrayUtils {

    /**
     * Removes the first equal element and puts the item first, so [a,b,c] with c gives [c,a,b],
     * and an absent d gives [d,a,b,c], one element longer; clazz sets the type of the new array.
     */
    public static <T> T[] moveToFrontInefficient(T[] items, T item, Class<T> clazz) {
        List<T> itemsList = new LinkedList<T>(Arrays.asList(items));
        itemsList.remove(item);
        itemsList.add(0, item);
        return itemsList.toArray((T[]) Array.newInstance(clazz, itemsList.size()));
    }

    public static String[] getArrayFromJsonOrDefaultValue(String jsonString, String defaultValue, Gson gson) {
        // A null or empty string yields a one-element array holding defaultValue.
        return Strings.isNullOrEmpty(jsonString)
                ? new String[]{defaultValue}
                : gson.fromJson(jsonString, String[].class);
    }
}
