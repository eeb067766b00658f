/*
 * Exposes the stored fb id, or absent when none is available.
 */
package com.meltelio.android.common.storage.repository.interfaces;

import com.google.common.base.Optional;

public interface FacebookRepositoryInterface {
    public Optional<String> getFbId();
}
