/*
 * Ties typed settings to file-backed preferences and gives each one a fallback. Each Option reads
 * and writes its preference through get and set. getUnconditionally falls back to the default only
 * when nothing is stored.
 */
package com.meltelio.android.common.storage;

import com.google.common.base.Optional;

public class Options {

    /**
     * The subclasses built by the factory methods below supply get and set; the base class only
     * keeps the default.
     */
    abstract public static class Option<T> {
        private final Optional<T> defaultValue;

        public Option(Optional<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        abstract public Optional<T> get();
        abstract public void set(T value);
        public T getUnconditionally() {
            // Returns the stored value if one is present, else the default. If both are absent,
            // Guava's Optional.get throws IllegalStateException.
            return get().or(defaultValue).get();
        }
    }

    /**
     * Reads and writes go straight to the preference on each call, with nothing cached here. The
     * same applies to makeInteger.
     */
    public static Option<Boolean> makeBoolean(
            final FileBackedPreference fileBackedPreference,
            Optional<Boolean> defaultValue) {
        return new Option<Boolean>(defaultValue){

            @Override
            public Optional<Boolean> get() {
                return fileBackedPreference.getBoolean();
            }

            @Override
            public void set(Boolean value) {
                fileBackedPreference.setBoolean(value);
            }
        };
    }

    public static Option<Integer> makeInteger(
            final FileBackedPreference fileBackedPreference,
            Optional<Integer> defaultValue) {
        return new Option<Integer>(defaultValue){

            @Override
            public Optional<Integer> get() {
                return fileBackedPreference.getInt();
            }

            @Override
            public void set(Integer value) {
                fileBackedPreference.setInt(value);
            }
        };
    }

}
