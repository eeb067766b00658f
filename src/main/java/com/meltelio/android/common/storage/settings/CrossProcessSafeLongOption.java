/*
 * Long option whose get and set pass straight through to the file-backed preference, returning
 * whatever Optional that preference's long read produces.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.FileBackedPreference;

public class CrossProcessSafeLongOption extends CrossProcessSafeOptionBase<Long> {

    public CrossProcessSafeLongOption(FileBackedPreference fileBackedPreference) {
        super(fileBackedPreference);
    }

    @Override
    public Optional<Long> get() {
        return fileBackedPreference.getLong();
    }

    @Override
    public void set(Long value) {
        fileBackedPreference.setLong(value);
    }
}
