/*
 * Dagger binding that creates and fills a BackgroundService. attach resolves bindings for the
 * registration manager factory, the sync client factory, the event bus, the settings and the
 * executor by their class-name keys; getDependencies lists all five for members injection;
 * injectMembers copies each current value into the service's package-visible fields. get builds an
 * instance with the no-argument constructor and injects it. attach has to run first, or every
 * binding field is still null.
 */
package com.meltelio.android.onavoid.service;

import com.meltelio.android.onavoid.client.SyncClient;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class BackgroundService$$InjectAdapter extends Binding<BackgroundService> implements MembersInjector<BackgroundService>, Provider<BackgroundService> {
  private Binding<RegistrationManager.Factory> registrationManagerFactory;
  private Binding<SyncClient.Factory> syncClientFactory;
  private Binding<Bus> bus;
  private Binding<ExtendSettings> settings;
  private Binding<ExecutorService> executorService;

  public BackgroundService$$InjectAdapter() {
    // false means not a singleton, so each get returns a fresh service.
    super("com.meltelio.android.onavoid.service.BackgroundService", "members/com.meltelio.android.onavoid.service.BackgroundService", false, BackgroundService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Nested types are keyed by their binary name with a dollar sign, as Class.getName returns it,
    // for example RegistrationManager$Factory.
    registrationManagerFactory = (Binding<RegistrationManager.Factory>) linker.requestBinding("com.meltelio.android.onavoid.service.RegistrationManager$Factory", BackgroundService.class, getClass().getClassLoader());
    syncClientFactory = (Binding<SyncClient.Factory>) linker.requestBinding("com.meltelio.android.onavoid.client.SyncClient$Factory", BackgroundService.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BackgroundService.class, getClass().getClassLoader());
    settings = (Binding<ExtendSettings>) linker.requestBinding("com.meltelio.android.onavoid.storage.ExtendSettings", BackgroundService.class, getClass().getClassLoader());
    // The executor is requested by its interface key, so whichever module provides ExecutorService
    // decides which pool the service gets.
    executorService = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", BackgroundService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are members dependencies because BackgroundService has no injected constructor
    // parameters.
    injectMembersBindings.add(registrationManagerFactory);
    injectMembersBindings.add(syncClientFactory);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(settings);
    injectMembersBindings.add(executorService);
  }

  @Override
  public BackgroundService get() {
    BackgroundService result = new BackgroundService();
    injectMembers(result);
    return result;
  }

  /**
   * Android constructs the service itself, so filling an existing instance, rather than get, is
   * how onCreate injects the service.
   */
  @Override
  public void injectMembers(BackgroundService object) {
    object.registrationManagerFactory = registrationManagerFactory.get();
    object.syncClientFactory = syncClientFactory.get();
    object.bus = bus.get();
    object.settings = settings.get();
    object.executorService = executorService.get();
  }

}
