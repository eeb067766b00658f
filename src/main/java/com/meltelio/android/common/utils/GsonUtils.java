package com.meltelio.android.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson helpers.
 */
public class GsonUtils {
    private static final Type STRING_TO_OBJECT_MAP_TYPE =
            new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Parses a JSON object into a map from its keys to their values. Gson reads every number as a
     * Double and nested objects as maps. A null string gives null.
     */
    public static Map<String, ?> jsonObjectStringToMap(Gson gson, String jsonObjectString) {
        return gson.fromJson(jsonObjectString, STRING_TO_OBJECT_MAP_TYPE);
    }
}
