/*
 * Boolean option that passes reads and writes to the file-backed preference held by the base
 * class, so its value lives in that preference and not in this object.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.FileBackedPreference;

public class CrossProcessSafeBooleanOption extends CrossProcessSafeOptionBase<Boolean> {

    public CrossProcessSafeBooleanOption(FileBackedPreference fileBackedPreference) {
        super(fileBackedPreference);
    }

    @Override
    public Optional<Boolean> get() {
        return fileBackedPreference.getBoolean();
    }

    @Override
    public void set(Boolean value) {
        fileBackedPreference.setBoolean(value);
    }
}
