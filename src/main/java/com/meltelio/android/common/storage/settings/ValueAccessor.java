/*
 * Per-type strategy that reads a setting, writes it to an editor, and decides whether a write is
 * needed.
 */
package com.meltelio.android.common.storage.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public interface ValueAccessor<T> {
    T get(SharedPreferences prefs, String settingKey);

    void set(Editor editor, String settingKey, T value);

    boolean shouldSet(SharedPreferences prefs, String settingKey, T value);
}
