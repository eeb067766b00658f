/*
 * Option stored under one key in SharedPreferences, with reading, writing and change detection for
 * its type delegated to a ValueAccessor. Reads report absent when the key is missing. A write is
 * skipped when the accessor says the value is unchanged. Otherwise it is applied, then committed
 * on the executor, which also notifies an optional change listener with the old and new values.
 */
package com.meltelio.android.common.storage.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.base.Optional;
import com.meltelio.android.common.utils.Logger;

import java.util.concurrent.ExecutorService;

public class SimpleOption<T> implements Options.ClearableOption<T> {

    private final SharedPreferences settings;
    private final String settingKey;
    private final ExecutorService executorService;
    private final ValueAccessor<T> valueAccessor;
    private Optional<OnChangeListener> onChangeListener = Optional.absent();

    public SimpleOption(
            final SharedPreferences settings,
            final String settingKey,
            final ExecutorService executorService,
            final ValueAccessor<T> valueAccessor) {
        this.settings = settings;
        this.settingKey = settingKey;
        this.valueAccessor = valueAccessor;
        this.executorService = executorService;
    }

    @Override
    public Optional<T> get() {
        Optional<T> returnValue;
        // The contains check keeps the accessor's fallback default from being returned as if it
        // were stored.
        if (settings.contains(settingKey)) {
            Logger.dfmt("%s exists in settings, reading it", settingKey);
            T value = valueAccessor.get(settings, settingKey);
            returnValue = Optional.fromNullable(value);
        } else {
            Logger.dfmt("%s does not exist in settings, returning absent", settingKey);
            returnValue = Optional.absent();
        }
        return returnValue;
    }

    @Override
    public void set(final T value) {
        Logger.dfmt("Set to %s with value %s called", settingKey, value);
        if (valueAccessor.shouldSet(settings, settingKey, value)) {
            // Read before editing so the listener gets the prior value; if the key was absent,
            // this is the accessor's fallback.
            final T oldValue = valueAccessor.get(settings, settingKey);
            final Editor editor = settings.edit();
            valueAccessor.set(editor, settingKey, value);
            // apply updates the in-memory preferences at once, so a get right after set sees the
            // new value before the executor commits.
            editor.apply();
            executorService.execute(new Runnable() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void run() {
                    // Commit on the executor, then notify the listener of the change.
                    editor.commit();
                    if (onChangeListener.isPresent()) {
                        onChangeListener.get().change(settingKey, oldValue, value);
                    }
                }
            });
        }
    }

    @Override
    public void clear() {
        // Removing the key bypasses the executor and fires no change notification.
        settings.edit().remove(settingKey).apply();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = Optional.of(listener);
    }

    public static interface OnChangeListener {
        public void change(String settingKey, Object oldValue, Object newValue);
    }
}
