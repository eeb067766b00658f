package com.meltelio.android.common.utils;

import java.util.Map;

public interface EventsFilter {

    /**
     * Tells whether the given name and params should be excluded from further handling.
     */
    public boolean shouldSkip(String name, Map<String, ?> params);
}
