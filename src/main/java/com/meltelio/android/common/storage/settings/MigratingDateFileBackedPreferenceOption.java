/*
 * Date option that moves a value from a legacy file-backed preference into a newer clearable
 * option the first time it is read. Reads prefer the current option, and writes go only to the
 * current option. Clearing empties both stores, so the legacy value cannot be migrated again.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.FileBackedPreference;

import java.util.Date;

import org.joda.time.DateTime;

public class MigratingDateFileBackedPreferenceOption implements Options.ClearableOption<DateTime> {

    private final Options.ClearableOption<DateTime> currentOption;
    private final FileBackedPreference legacyOption;

    public MigratingDateFileBackedPreferenceOption(
            Options.ClearableOption<DateTime> currentOption, FileBackedPreference legacyOption) {
        this.currentOption = currentOption;
        this.legacyOption = legacyOption;
    }

    @Override
    public Optional<DateTime> get() {
        Optional<DateTime> currentValue = currentOption.get();
        if (!currentValue.isPresent()) {
            Date legacyDate = legacyOption.getDate();
            // A legacy time of -1 ms is taken to mean no stored date.
            if (legacyDate.getTime() == -1l) {
                return Optional.absent();
            } else {
                currentValue = Optional.of(new DateTime(legacyDate));
                // Writes the migrated value so that later reads hit the current option.
                currentOption.set(currentValue.get());
            }
        }
        return currentValue;
    }

    @Override
    public void set(DateTime value) {
        currentOption.set(value);
    }

    @Override
    public void clear() {
        currentOption.clear();
        legacyOption.delete();
    }
}
