/*
 * Generic option that lazily copies a value from a legacy option into the current one. A read
 * falls back to the legacy option only when the current one is absent, and any value found there
 * is written into the current option. Writes never touch the legacy option.
 */
package com.meltelio.android.common.storage.settings;

import com.google.common.base.Optional;

public class MigratingSimpleOption<T> implements Options.Option<T> {

    private final Options.Option<T> currentOption;
    private final Options.Option<T> legacyOption;

    public MigratingSimpleOption(
            Options.Option<T> currentOption, Options.Option<T> legacyOption) {
        this.currentOption = currentOption;
        this.legacyOption = legacyOption;
    }

    @Override
    public Optional<T> get() {
        Optional<T> currentValue = currentOption.get();
        if (!currentValue.isPresent()) {
            currentValue = legacyOption.get();
            if (currentValue.isPresent()) {
                currentOption.set(currentValue.get());
            } else {
                return Optional.absent();
            }
        }
        return currentValue;
    }

    @Override
    public void set(T value) {
        currentOption.set(value);
    }
}
