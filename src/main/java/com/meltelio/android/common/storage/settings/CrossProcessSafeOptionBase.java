/*
 * Base for options stored in a FileBackedPreference; subclasses implement get and set by calling
 * the typed accessor on the shared preference field.
 */
package com.meltelio.android.common.storage.settings;

import com.meltelio.android.common.storage.FileBackedPreference;

public abstract class CrossProcessSafeOptionBase<T> implements Options.Option<T> {

    protected final FileBackedPreference fileBackedPreference;

    protected CrossProcessSafeOptionBase(FileBackedPreference fileBackedPreference) {
        this.fileBackedPreference = fileBackedPreference;
    }
}
