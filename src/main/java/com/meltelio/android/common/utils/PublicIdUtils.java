/*
 * Gets the public ID of the registered client identity, either in full or shortened to a
 * six-character suffix through StringUtils.suffix. With no registered identity the result is
 * absent, or the given default for the overload that takes one.
 */
package com.meltelio.android.common.utils;

import com.google.common.base.Optional;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface;

public class PublicIdUtils {

    public static String suffix(RegistrationRepositoryInterface registrationRepository, String defaultValue) {
        // The default is used only when the suffix comes back absent.
        return suffix(registrationRepository).or(defaultValue);
    }

    public static Optional<String> suffix(RegistrationRepositoryInterface registrationRepository) {
        return StringUtils.suffix(full(registrationRepository), 6);
    }

    public static Optional<String> full(RegistrationRepositoryInterface registrationRepository) {
        Optional<ClientIdentity> registeredIdentity = registrationRepository.getRegisteredIdentity();
        return registeredIdentity.isPresent() ? Optional.of(registeredIdentity.get().publicId) : Optional.<String>absent();
    }

}
