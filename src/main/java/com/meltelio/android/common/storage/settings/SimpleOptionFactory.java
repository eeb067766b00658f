/*
 * Builds SimpleOption instances over one SharedPreferences and executor, each with a ValueAccessor
 * for its type, and attaches the shared change listener when one is given. Each accessor's get
 * supplies a fallback for absent keys. Its shouldSet returns true only when the key is absent or
 * the stored value differs, so redundant writes and notifications are skipped.
 */
package com.meltelio.android.common.storage.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;

public class SimpleOptionFactory {

    private final SharedPreferences settings;
    private final ExecutorService executorService;
    private final Optional<SimpleOption.OnChangeListener> onChangeListener;

    /**
     * Creates options with no change listener.
     */
    public SimpleOptionFactory(SharedPreferences settings, ExecutorService executorService) {
        this(settings, executorService, Optional.<SimpleOption.OnChangeListener>absent());
    }

    public SimpleOptionFactory(
            SharedPreferences settings, ExecutorService executorService,
            Optional<SimpleOption.OnChangeListener> onChangeListener) {
        this.settings = settings;
        this.executorService = executorService;
        this.onChangeListener = onChangeListener;
    }

    public SimpleOption<Boolean> createBooleanOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<Boolean>() {
            @Override
            public Boolean get(SharedPreferences prefs, String settingKey) {
                // false is only a fallback; SimpleOption.get checks contains before reading.
                return prefs.getBoolean(settingKey, false);
            }

            @Override
            public void set(Editor editor, String settingKey, Boolean value) {
                editor.putBoolean(settingKey, value);
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey, Boolean value) {
                // The Boolean argument is unboxed for the comparison, so it must be non-null.
                return !prefs.contains(settingKey) || prefs.getBoolean(settingKey, false) != value;
            }
        });
    }

    public SimpleOption<Integer> createIntegerOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<Integer>() {
            @Override
            public Integer get(SharedPreferences prefs, String settingKey) {
                // The -1 fallback surfaces only as the old value passed to the listener when the
                // key was absent.
                return prefs.getInt(settingKey, -1);
            }

            @Override
            public void set(Editor editor, String settingKey, Integer value) {
                editor.putInt(settingKey, value);
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey, Integer value) {
                // Compares with != after unboxing, so value must be non-null; for example, a
                // stored 3 and a new 3 give false, and nothing is written.
                return !prefs.contains(settingKey) || prefs.getInt(settingKey, -1) != value;
            }
        });
    }

    public SimpleOption<String> createStringOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<String>() {
            @Override
            public String get(SharedPreferences prefs, String settingKey) {
                return prefs.getString(settingKey, null);
            }

            @Override
            public void set(Editor editor, String settingKey, String value) {
                editor.putString(settingKey, value);
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey, String value) {
                // An absent key or differing text triggers a write; a null argument makes equals
                // return false, so shouldSet returns true.
                return !prefs.contains(settingKey) || !prefs.getString(settingKey, "").equals(value);
            }
        });
    }

    public SimpleOption<Long> createLongOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<Long>() {
            @Override
            public Long get(SharedPreferences prefs, String settingKey) {
                return prefs.getLong(settingKey, -1l);
            }

            @Override
            public void set(Editor editor, String settingKey, Long value) {
                editor.putLong(settingKey, value);
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey, Long value) {
                // Uses the same unboxed comparison as the integer case, with -1 as the fallback
                // for an absent key.
                return !prefs.contains(settingKey) || prefs.getLong(settingKey, -1l) != value;
            }
        });
    }

    /**
     * Stores a DateTime as its epoch milliseconds in a long entry.
     */
    public SimpleOption<DateTime> createDateTimeOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<DateTime>() {
            @Override
            public DateTime get(SharedPreferences prefs, String settingKey) {
                // An absent key yields -1 ms here; only set reaches this path for a missing key,
                // when it reads the old value.
                long millis = prefs.getLong(settingKey, -1l);
                return new DateTime(millis);
            }

            @Override
            public void set(Editor editor, String settingKey, DateTime value) {
                editor.putLong(settingKey, value.getMillis());
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey, DateTime value) {
                // Equality is by milliseconds, so two DateTime values at the same instant in
                // different zones count as unchanged.
                return !prefs.contains(settingKey) || prefs.getLong(settingKey, -1l) != value.getMillis();
            }
        });
    }

    /**
     * Stores a string array as one comma-joined string; for example, {"a", "b"} is saved as "a,b"
     * and split back into two elements on read.
     */
    public Options.Option<String[]> createStringArrayOption(String settingKey) {
        return createOption(settingKey, new ValueAccessor<String[]>() {
            @Override
            public String[] get(SharedPreferences prefs, String settingKey) {
                return prefs.getString(settingKey, "").split(",");
            }

            @Override
            public void set(Editor editor, String settingKey, String[] value) {
                editor.putString(settingKey, Joiner.on(",").join(value));
            }

            @Override
            public boolean shouldSet(SharedPreferences prefs, String settingKey,
                                     String[] value) {
                // Compares element by element against the split stored string, so an equal array
                // causes no write.
                return !prefs.contains(settingKey) ||
                        !Arrays.equals(prefs.getString(settingKey, "").split(","), value);
            }
        });
    }

    /**
     * Shared by every create method, so each new option gets the factory's listener if one was
     * given.
     */
    private <T> SimpleOption<T> createOption(String settingKey, ValueAccessor<T> valueAccessor) {
        SimpleOption<T> simpleOption =
                new SimpleOption<T>(settings, settingKey, executorService, valueAccessor);
        if (onChangeListener.isPresent()) {
            simpleOption.setOnChangeListener(onChangeListener.get());
        }
        return simpleOption;
    }
}
