/*
 * Defines the option abstractions used for settings storage, plus factory helpers that build them
 * over a FileBackedPreference. Plain options return an Optional. Always-available options wrap a
 * plain one and substitute a default when it is absent, persisting that default through the
 * backing option so later reads see it. Read-only and hard-coded variants cover values that must
 * not change.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.FileBackedPreference;

public class Options {

    public interface Option<T> {
        public Optional<T> get();

        public void set(T value);
    }

    // Do not return null.
    public interface AlwaysAvailableOption<T> {
        public T get();

        public void set(T value);
    }

    /**
     * Adds removal of the stored value to the basic get/set contract.
     */
    public interface ClearableOption<T> extends Option<T> {
        public void clear();
    }

    /**
     * Integer option that yields defaultValue whenever the preference holds none and writes it on
     * first read; for example, with default 5 and an empty preference, get returns 5 and stores 5.
     */
    public static AlwaysAvailableOption<Integer> makeAlwaysAvailableInteger(
            final FileBackedPreference fileBackedPreference, final int defaultValue) {
        return new AlwaysAvailableOptionWrapper<Integer>(makeInteger(fileBackedPreference)) {
            @Override
            protected Integer defaultValue() {
                return defaultValue;
            }
        };
    }

    public static AlwaysAvailableOption<Boolean> makeAlwaysAvailableBoolean(
            final FileBackedPreference fileBackedPreference, final boolean defaultValue) {
        return new AlwaysAvailableOptionWrapper<Boolean>(makeBoolean(fileBackedPreference)) {
            @Override
            protected Boolean defaultValue() {
                return defaultValue;
            }
        };
    }

    public static Option<Boolean> makeBoolean(final FileBackedPreference fileBackedPreference) {
        return new Option<Boolean>() {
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

    /**
     * Always reports the given value; set ignores its argument, so the option never changes.
     */
    public static Option<Boolean> hardCodedBoolean(final boolean value) {
        return new Option<Boolean>() {
            @Override
            public Optional<Boolean> get() {
                return Optional.of(value);
            }

            @Override
            public void set(Boolean x) {
                // Overwriting a hardcoded value is a no-op.
            }
        };
    }

    public static Option<Integer> makeInteger(final FileBackedPreference fileBackedPreference) {
        return new Option<Integer>() {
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

    public static Option<String> makeString(final FileBackedPreference fileBackedPreference) {
        return new Option<String>() {
            @Override
            public Optional<String> get() {
                return fileBackedPreference.getString();
            }

            @Override
            public void set(String value) {
                fileBackedPreference.setString(value);
            }
        };
    }

    /**
     * Base for options that can be read but not written; any call to set throws
     * UnsupportedOperationException.
     */
    public static abstract class ReadOnlyOption<T> implements Option<T> {

        @Override
        public void set(T value) {
            throw new UnsupportedOperationException("This is a read-only option.");
        }
    }

    /**
     * Turns an Optional-returning option into one that always yields a value by falling back to
     * the subclass default.
     */
    public static abstract class AlwaysAvailableOptionWrapper<T> implements AlwaysAvailableOption<T> {
        protected abstract T defaultValue();

        protected final Option<T> backingOption;

        public AlwaysAvailableOptionWrapper(Option<T> backingOption) {
            this.backingOption = backingOption;
        }

        @Override
        public T get() {
            Optional<T> maybeValue = this.backingOption.get();
            T value;
            if (maybeValue.isPresent()) {
                value = maybeValue.get();
            } else {
                value = defaultValue();
                // Persists the default so the next read finds a stored value instead of asking
                // defaultValue again.
                this.set(value);
            }
            return value;
        }

        @Override
        public void set(T value) {
            this.backingOption.set(value);
        }
    }

    /**
     * Variant that runs the default-filling step under a per-instance lock, so only one thread at
     * a time can fill the default through this wrapper.
     */
    public static abstract class SynchronizedAlwaysAvailableOptionWrapper<T>
            extends AlwaysAvailableOptionWrapper<T> {

        private final Object lock = new Object();

        public SynchronizedAlwaysAvailableOptionWrapper(Option<T> backingOption) {
            super(backingOption);
        }

        @Override
        public T get() {
            // Fast path: a present value is returned without taking the lock.
            Optional<T> maybeValue = this.backingOption.get();
            T value;
            if (maybeValue.isPresent()) {
                value = maybeValue.get();
            } else {
                synchronized (lock) {
                    // Re-reads under the lock because another thread may have stored the default
                    // while this one waited.
                    maybeValue = this.backingOption.get();
                    if (maybeValue.isPresent()) {
                        value = maybeValue.get();
                    } else {
                        value = defaultValue();
                        this.set(value);
                    }
                }
            }
            return value;
        }
    }
}
