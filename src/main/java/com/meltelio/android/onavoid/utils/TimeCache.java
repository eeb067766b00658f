/*
 * Keeps values by string key, each with its own lifetime, and returns null once an entry is older
 * than that lifetime. One shared instance is available through getInstance, and the concurrent map
 * allows access from several threads.
 */
package com.meltelio.android.onavoid.utils;

import java.util.concurrent.ConcurrentHashMap;

public class TimeCache {

    private static class Entry {

        public final Object item;
        private final long keepForMs;
        private final long timestampMs;

        public Entry(Object item, long keepForMs) {
            this.item = item;
            this.keepForMs = keepForMs;
            this.timestampMs = System.currentTimeMillis();
        }

        public boolean stale() {
            // Staleness uses a strict greater-than, so an entry with keepForMs 0 can still be read
            // within the same millisecond.
            return System.currentTimeMillis() - timestampMs > keepForMs;
        }

    }

    private static TimeCache instance = new TimeCache();
    private ConcurrentHashMap<String,Entry> cache;

    public static TimeCache getInstance() {
        return instance;
    }

    public TimeCache() {
        cache = new ConcurrentHashMap<String, Entry>();
    }

    public void put(String key, Object item, long keepForMs) {
        cache.put(key, new Entry(item, keepForMs));
    }

    public Object get(String key) {
        Entry entry = cache.get(key);
        // Stale entries are only hidden and never removed, so they stay in the map until the key
        // is put again.
        if (entry != null && !entry.stale()) {
            return entry.item;
        } else {
            return null;
        }
    }

}
