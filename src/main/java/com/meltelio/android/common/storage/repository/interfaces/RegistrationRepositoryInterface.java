/*
 * Tracks whether the client identity is registered, the device specs recorded at registration, and
 * whether the registration dialog should still be shown.
 */
package com.meltelio.android.common.storage.repository.interfaces;

import com.google.common.base.Optional;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.utils.AndroidSpecs;

public interface RegistrationRepositoryInterface {

    boolean isIdentityRegistered();

    void setIdentityRegistered();

    /**
     * Absent until the identity is registered.
     */
    Optional<ClientIdentity> getRegisteredIdentity();

    void setRegisteredSpecs(AndroidSpecs specs);

    AndroidSpecs getRegisteredSpecs();

    boolean getShouldShowRegistrationDialog();

    /**
     * One-way switch: the interface offers no setter that turns the dialog back on.
     */
    void setShouldNotShowRegistrationDialog();
}
