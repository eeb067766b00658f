/*
 * Registers this device with a remote service through ExtendRegistrator, running as a Runnable
 * that either makes one attempt or retries every minute until it succeeds. The device counts as
 * registered only when the identity is registered, compression is enabled, and the stored specs
 * equal the current device specs. A successful attempt stores the specs, friendly name and proxy
 * host and port, starts the VPN and posts RegisterCompleted on the bus. Factory builds instances
 * from injected dependencies.
 */
package com.meltelio.android.onavoid.service;

import android.content.Context;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.client.ExtendRegistrator;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Provider;

public class RegistrationManager implements Runnable {

    /**
     * Single-constant enum used as the event object posted on the bus after a successful
     * registration.
     */
    public enum RegisterCompleted {Event}

    public static class Factory {
        @Inject Context context;
        @Inject SystemRepository systemRepository;
        @Inject Provider<ExtendRegistrator> extendRegistrator;
        @Inject Bus bus;
        @Inject CommonSettings settings;

        /**
         * The one SystemRepository fills both the registration and the compression repository
         * roles.
         */
        public RegistrationManager create(boolean shouldRetryUntilSucceeds) {
            return new RegistrationManager(
                    context,
                    systemRepository,
                    systemRepository,
                    extendRegistrator,
                    bus,
                    settings,
                    shouldRetryUntilSucceeds);
        }
    }

    private final Context context;
    private RegistrationRepositoryInterface registrationRep;
    private CompressionRepositoryInterface compressionRep;
    private final Provider<ExtendRegistrator> extendRegistratorProvider;
    private final Bus bus;
    private final CommonSettings settings;

    private boolean shouldRetryUntilSucceeds;

    public RegistrationManager(Context context, RegistrationRepositoryInterface registrationRep,
            CompressionRepositoryInterface compressionRep,
            Provider<ExtendRegistrator> extendRegistratorProvider, Bus bus,
            CommonSettings settings, boolean shouldRetryUntilSucceeds) {
        this.context = context;
        this.registrationRep = registrationRep;
        this.compressionRep = compressionRep;
        this.extendRegistratorProvider = extendRegistratorProvider;
        this.bus = bus;
        this.settings = settings;
        this.shouldRetryUntilSucceeds = shouldRetryUntilSucceeds;
    }

    @Override
    public void run() {
        // If the device is already registered, the loop is skipped, no event is posted, and only
        // the "registered" log line is written.
        boolean shouldTry = true;
        boolean success = isRegistered();

        while (shouldTry && !success) {
            try {
                success = tryRegisterSafely();

                if (success) {
                    bus.post(RegisterCompleted.Event);
                }

                // With retry off, the loop ends after one attempt; with retry on, a failed attempt
                // waits 60 seconds before the next one.
                if (success || !shouldRetryUntilSucceeds) {
                    shouldTry = false;
                } else {
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then stops retrying.
                Thread.currentThread().interrupt();
                shouldTry = false;
            } catch (Exception e) {
                // Exceptions that reach here are logged; in retry mode the loop continues without
                // the 60-second wait.
                Logger.w("Exception caught: " + e);
                ExceptionLogger.logException(e);
                if (!shouldRetryUntilSucceeds) {
                    shouldTry = false;
                }
            }
        }
        if (success) {
            Logger.ifmt("Client is registered");
        }
        else {
            Logger.wfmt("Client has failed registering");
        }
    }

    public boolean isRegistered() {
        // All three conditions must hold; because specs are compared with equals, any change in
        // the device's current AndroidSpecs makes this false and triggers registration again.
        return registrationRep.isIdentityRegistered()
                && compressionRep.isCompressionEnabled()
                && (new AndroidSpecs(context)).equals(registrationRep.getRegisteredSpecs());
    }

    /**
     * Turns any exception into false, so run treats it like an ordinary failed attempt.
     */
    private boolean tryRegisterSafely() {
        try {
            return tryRegister();
        } catch (Exception e) {
            Logger.w("Caught exception: " + e);
            ExceptionLogger.logException(e);
            return false;
        }
    }

    private boolean tryRegister() throws Exception {
        AndroidSpecs specsToRegister = new AndroidSpecs(context);
        // A new registrator is taken from the provider on every attempt and given the stored
        // identity.
        ExtendRegistrator.ExtendRegistrationResult result = extendRegistratorProvider.get().registerExtendDevice(
                specsToRegister, settings.identity().get());
        // Without a friendly name, compression is switched off so isRegistered stays false until a
        // later attempt succeeds.
        if (!result.friendlyName().isPresent()) {
            Logger.w("Failed registering. Will try again later..");
            compressionRep.setCompressionEnabled(false);
            return false;
        }

        // Specs, name and identity are saved before the compression check, so a reply with a name
        // but no compression parameters leaves the identity registered but compression off, and
        // isRegistered stays false.
        registrationRep.setRegisteredSpecs(specsToRegister);
        settings.friendlyName().set(result.friendlyName().get());
        registrationRep.setIdentityRegistered();
        if (!result.compressionParameters().isPresent()) {
            Logger.w("Didn't get the compression parameters. Will try again later..");
            compressionRep.setCompressionEnabled(false);
            return false;
        }
        // Proxy host and port are stored before compression is enabled.
        compressionRep.setProxyHost(result.compressionParameters().get().proxyHost);
        compressionRep.setProxyPort(result.compressionParameters().get().proxyPort);
        compressionRep.setCompressionEnabled(true);

        Logger.ifmt("Registration successful, friendly name='%s', compression='%s'",
                result.friendlyName().get(),
                result.compressionParameters().get());
        // The VPN start intent is sent only after a full success.
        LocalVpnService.sendVpnStartIntent(context);
        return true;
    }
}
