/*
 * String option backed by a FileBackedPreference: get returns the preference's string read as an
 * Optional, and set writes the value back through it.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.FileBackedPreference;

public class CrossProcessSafeStringOption extends CrossProcessSafeOptionBase<String> {

    public CrossProcessSafeStringOption(FileBackedPreference fileBackedPreference) {
        super(fileBackedPreference);
    }

    @Override
    public Optional<String> get() {
        return fileBackedPreference.getString();
    }

    @Override
    public void set(String value) {
        fileBackedPreference.setString(value);
    }
}
