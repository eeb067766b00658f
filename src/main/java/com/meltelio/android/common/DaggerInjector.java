package com.meltelio.android.common;

import dagger.ObjectGraph;

/**
 * Holds the application's object graph. The application builds it once at start; activities,
 * services and the static getInstance() helpers reach it through here.
 */
public class DaggerInjector {
    private static ObjectGraph objectGraph;

    public static void init(Object... modules) {
        objectGraph = ObjectGraph.create(modules);
    }

    public static ObjectGraph graph() {
        return objectGraph;
    }

    public static <T> T inject(T instance) {
        return objectGraph.inject(instance);
    }
}
